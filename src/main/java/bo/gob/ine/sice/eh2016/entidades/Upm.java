/*
 * Queries UPMs in ope_upm through the user's assignments in ope_asignacion. It covers the user's
 * UPM list, cartography PDF addresses, a detail row with boleta counts per state, and deletion of
 * a UPM's informants with their answers. The counts and the deletion reuse Informante.UPM, binding
 * the UPM id twice for each use.
 */
package bo.gob.ine.sice.eh2016.entidades;

import java.util.ArrayList;
import java.util.Map;

public class Upm extends EntidadId {

    public Upm() {
        super("ope_upm");
    }

    // UPMs asignadas al usuario
    public ArrayList<Map<String, Object>> obtenerListado(int idProyecto, int idUsuario) {
        // The join gives one row per assignment, so a UPM assigned twice to the same user appears
        // twice.
        return listar("SELECT a.id_asignacion, u.id_upm, u.codigo, u.nombre, u.fecinicio, u.latitud, u.longitud, u.incidencia, u.apiestado, a.gestion, a.mes "
                + "FROM ope_upm u JOIN ope_asignacion a ON a.id_upm = u.id_upm WHERE u.id_proyecto = ? AND a.id_usuario = ? ORDER BY u.codigo",
                String.valueOf(idProyecto), String.valueOf(idUsuario));
    }

    // Direcciones de cartografia; url_pdf puede tener varias separadas por ';'
    public static ArrayList<String> getUrlPdf(int idUsuario) {
        ArrayList<String> res = new ArrayList<>();
        for (Map<String, Object> fila : listar("SELECT u.url_pdf FROM ope_upm u JOIN ope_asignacion a ON a.id_upm = u.id_upm WHERE a.id_usuario = ? AND u.url_pdf <> ''", String.valueOf(idUsuario))) {
            // Entries are trimmed, blanks are skipped and repeats across all rows are dropped,
            // keeping first-seen order. For example, "a.pdf; b.pdf;a.pdf" gives a.pdf and b.pdf.
            for (String url : fila.get("url_pdf").toString().split(";")) {
                if (!url.trim().isEmpty() && !res.contains(url.trim())) {
                    res.add(url.trim());
                }
            }
        }
        return res;
    }

    public static Map<String, Object> obtenerDetallesUpm(int idProyecto, int idUsuario, int idUpm) {
        String upm = String.valueOf(idUpm);
        // Nine values are bound in this order: the user for the mes subquery, the UPM twice for
        // each of the three counts, the UPM for the outer WHERE, then the project.
        ArrayList<Map<String, Object>> lista = listar("SELECT u.id_upm, u.codigo, u.nombre, ifnull(u.fecinicio, 0) AS fecinicio, u.latitud, u.longitud, u.apiestado, u.incidencia, "
                + "(SELECT mes FROM ope_asignacion WHERE id_upm = u.id_upm AND id_usuario = ?) AS mes, "
                + "(SELECT count(*) FROM enc_informante WHERE id_nivel = 1 AND apiestado = 'ELABORADO' AND " + Informante.UPM + ") AS qBoletasElaboradas, "
                + "(SELECT count(*) FROM enc_informante WHERE id_nivel = 1 AND apiestado = 'CONCLUIDO' AND " + Informante.UPM + ") AS qBoletasConcluidas, "
                + "(SELECT count(*) FROM enc_informante WHERE id_nivel = 1 AND apiestado = 'ANULADO' AND " + Informante.UPM + ") AS qBoletasAnuladas "
                + "FROM ope_upm u WHERE u.id_upm = ? AND u.id_proyecto = ?",
                String.valueOf(idUsuario), upm, upm, upm, upm, upm, upm, upm, String.valueOf(idProyecto));
        if (lista.isEmpty()) {
            return null;
        }
        Map<String, Object> res = lista.get(0);
        // ifnull turns a missing fecinicio into 0, so there is always a value to convert to Long.
        res.put("fecinicio", Long.valueOf(res.get("fecinicio").toString()));
        return res;
    }

    // Borra los informantes de la UPM y sus respuestas
    public static void borrarBoletas(int idUpm) {
        String upm = String.valueOf(idUpm);
        conn.beginTransaction();
        try {
            // Answers are deleted first, matched by the packed key id*10000+correlativo, while the
            // informant rows that define that set still exist. Both deletes commit together or not
            // at all.
            conn.execSQL("DELETE FROM enc_encuesta WHERE id_asignacion * 10000 + correlativo IN (SELECT id_asignacion * 10000 + correlativo FROM enc_informante WHERE " + Informante.UPM + ")", new Object[]{upm, upm});
            conn.execSQL("DELETE FROM enc_informante WHERE " + Informante.UPM, new Object[]{upm, upm});
            conn.setTransactionSuccessful();
        } finally {
            conn.endTransaction();
        }
    }
}
