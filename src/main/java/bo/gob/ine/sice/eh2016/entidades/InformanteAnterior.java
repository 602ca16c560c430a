/*
 * Entity bound to table enc_informante_anterior, using only the behaviour inherited from
 * EntidadId.
 */
package bo.gob.ine.sice.eh2016.entidades;

public class InformanteAnterior extends EntidadId {

    public InformanteAnterior() {
        super("enc_informante_anterior");
    }
}
