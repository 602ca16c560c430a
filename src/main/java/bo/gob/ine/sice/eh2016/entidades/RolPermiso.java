/*
 * Entity over seg_rolpermiso. tienePermiso is true when any row pairs the role id with the given
 * permission text.
 */
package bo.gob.ine.sice.eh2016.entidades;

public class RolPermiso extends EntidadId {

    public RolPermiso() {
        super("seg_rolpermiso");
    }

    public static boolean tienePermiso(int rol, String permiso) {
        return valor("SELECT 1 FROM seg_rolpermiso WHERE id_rol = ? AND permiso = ?", String.valueOf(rol), permiso) != null;
    }
}
