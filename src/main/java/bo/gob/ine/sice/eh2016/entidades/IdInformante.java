/*
 * Key of one informant row (id_asignacion, correlativo). The array constructor reads the first two
 * elements in the order toArray writes them.
 */
package bo.gob.ine.sice.eh2016.entidades;

public class IdInformante {

    public int id_asignacion;
    public int correlativo;

    public IdInformante(int id_asignacion, int correlativo) {
        this.id_asignacion = id_asignacion;
        this.correlativo = correlativo;
    }

    public IdInformante(int[] a) {
        this(a[0], a[1]);
    }

    public int[] toArray() {
        return new int[]{id_asignacion, correlativo};
    }
}
