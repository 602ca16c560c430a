/*
 * Describes one user-facing setting: its number, title, description and the labels for its stored
 * values. getDatoActual reads the stored value through Configuracion by that number and turns it
 * into a label.
 */
package bo.gob.ine.sice.eh2016.entidades;

// Una opcion de Configuracion con sus valores posibles (el indice es el valor guardado)
public class OpcionConfiguracion {

    private int opcion;
    private String titulo;
    private String descripcion;
    private String[] valores;

    public OpcionConfiguracion(int opcion, String titulo, String descripcion, String[] valores) {
        this.opcion = opcion;
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.valores = valores;
    }

    public int getOpcion() {
        return opcion;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String[] getValores() {
        return valores;
    }

    public String getDatoActual() {
        int dato = Configuracion.getDatoConfiguracion(opcion);
        // A value outside the labels' range shows as the number itself. With three labels, 1 gives
        // valores[1], while 5 or -1 give "5" or "-1".
        return dato >= 0 && dato < valores.length ? valores[dato] : String.valueOf(dato);
    }
}
