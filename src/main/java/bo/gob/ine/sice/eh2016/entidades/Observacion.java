/*
 * Entity over enc_observacion. countObs counts rows that are not ANULADO and parses the count text
 * into an int.
 */
package bo.gob.ine.sice.eh2016.entidades;

public class Observacion extends EntidadId {

    public Observacion() {
        super("enc_observacion");
    }

    public static int countObs() {
        return Integer.parseInt(valor("SELECT count(*) FROM enc_observacion WHERE apiestado <> 'ANULADO'"));
    }
}
