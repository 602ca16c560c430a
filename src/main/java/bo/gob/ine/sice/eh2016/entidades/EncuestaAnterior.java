/*
 * Table enc_encuesta_anterior, opened with the generic key id_encuesta_anterior.
 */
package bo.gob.ine.sice.eh2016.entidades;

public class EncuestaAnterior extends EntidadId {

    public EncuestaAnterior() {
        super("enc_encuesta_anterior");
    }
}
