package bo.gob.ine.sice.eh2016.entidades;

public class Proyecto extends EntidadId {

    public Proyecto() {
        super("seg_proyecto");
    }

    public String get_nombre() {
        return filaActual.getString(filaActual.getColumnIndex("nombre"));
    }

    // Codigo para restaurar o reabrir boletas, del proyecto del usuario de la sesion
    public static String getCodigoDesbloqueo() {
        return valor("SELECT codigo_desbloqueo FROM seg_proyecto WHERE id_proyecto = ?", String.valueOf(Usuario.getProyecto()));
    }
}
