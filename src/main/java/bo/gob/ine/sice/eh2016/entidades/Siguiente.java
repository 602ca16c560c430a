package bo.gob.ine.sice.eh2016.entidades;

/**
 * Siguiente paso del flujo: idSiguiente > 0 es la pregunta, -2 termina el informante y otro
 * valor <= 0 termina la boleta.
 */
public class Siguiente {

    public int idSiguiente;
    public int fila;
    public IdInformante idInformante;

    public Siguiente() {
    }

    public Siguiente(int idSiguiente, int fila) {
        this.idSiguiente = idSiguiente;
        this.fila = fila;
    }

    public Siguiente(int[] a) {
        this(a[0], a[1]);
        if (a.length > 3) {
            idInformante = new IdInformante(a[2], a[3]);
        }
    }

    public int[] toArray() {
        return idInformante == null ? new int[]{idSiguiente, fila} : new int[]{idSiguiente, fila, idInformante.id_asignacion, idInformante.correlativo};
    }
}
