/*
 * Entity over ope_upm_hijo. getRespuestas maps each child id of a UPM to "codigo - nombre",
 * ordered by codigo.
 */
package bo.gob.ine.sice.eh2016.entidades;

import java.util.Map;

public class UpmHijo extends EntidadId {

    public UpmHijo() {
        super("ope_upm_hijo");
    }

    public static Map<Integer, String> getRespuestas(int idUpm) {
        return opciones("SELECT id_upm_hijo, codigo || ' - ' || nombre FROM ope_upm_hijo WHERE id_upm = ? ORDER BY codigo", idUpm);
    }
}
