/*
 * Entity over enc_seccion that exposes the seccion column of the opened row.
 */
package bo.gob.ine.sice.eh2016.entidades;

public class Seccion extends EntidadId {

    public Seccion() {
        super("enc_seccion");
    }

    public String get_seccion() {
        return filaActual.getString(filaActual.getColumnIndex("seccion"));
    }
}
