/*
 * Holds the four-part key of one stored answer: an informant key (id_asignacion, correlativo) plus
 * id_pregunta and fila. The array constructor reads the values in the same order that toArray
 * writes them, so an int[] round-trips. where() renders the key as an SQL condition with the
 * values written in as literals.
 */
package bo.gob.ine.sice.eh2016.entidades;

public class IdEncuesta {

    public int id_asignacion;
    public int correlativo;
    public int id_pregunta;
    public int fila;

    public IdEncuesta(int id_asignacion, int correlativo, int id_pregunta, int fila) {
        this.id_asignacion = id_asignacion;
        this.correlativo = correlativo;
        this.id_pregunta = id_pregunta;
        this.fila = fila;
    }

    /**
     * a needs at least four elements; any extra ones are ignored.
     */
    public IdEncuesta(int[] a) {
        this(a[0], a[1], a[2], a[3]);
    }

    public int[] toArray() {
        return new int[]{id_asignacion, correlativo, id_pregunta, fila};
    }

    public IdInformante getIdInformante() {
        return new IdInformante(id_asignacion, correlativo);
    }

    public void setIdInformante(IdInformante id) {
        id_asignacion = id.id_asignacion;
        correlativo = id.correlativo;
    }

    public String where() {
        return "id_asignacion = " + id_asignacion + " AND correlativo = " + correlativo + " AND id_pregunta = " + id_pregunta + " AND fila = " + fila;
    }
}
