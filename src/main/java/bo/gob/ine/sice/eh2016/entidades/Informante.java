/*
 * Reads and writes informant rows of enc_informante through the EntidadId base: instance methods
 * open a row into filaActual, setters stage values in filaNueva, and guardar writes them. Static
 * helpers count and list rows across the table, limiting them to one UPM with the UPM fragment,
 * which binds the UPM id twice. Rows form a tree through id_asignacion_padre/correlativo_padre:
 * padre and boleta walk up it, and HIJOS reaches one level down. Every listing passes through
 * completar, which adds each row's level-1 answers to the initial questions and the previous-round
 * situacion.
 */
package bo.gob.ine.sice.eh2016.entidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Informantes de enc_informante (llave id_asignacion + correlativo). El nivel 1 es la boleta y sus
 * hijos (id_asignacion_padre, correlativo_padre) los miembros.
 */
public class Informante extends EntidadId {

    // Informantes de la UPM, por su columna o por su asignacion (idUpm dos veces)
    static final String UPM = "(id_upm = ? OR id_asignacion IN (SELECT id_asignacion FROM ope_asignacion WHERE id_upm = ?))";
    /**
     * The fragment ends at "apiestado ", so each caller appends its own test, such as "NOT IN
     * (...)" or "<> 'ANULADO'". Its two placeholders take the parent's id_asignacion and
     * correlativo, in that order.
     */
    private static final String HIJOS = "FROM enc_informante WHERE id_asignacion_padre = ? AND correlativo_padre = ? AND apiestado ";

    public Informante() {
        super("enc_informante");
    }

    public boolean abrir(IdInformante id) {
        return abrir("id_asignacion = ? AND correlativo = ?", null, args(id.id_asignacion, id.correlativo));
    }

    // Un registro nuevo con correlativo 0 recibe el siguiente de su asignacion; devuelve la llave o null
    @Override
    public IdInformante guardar() {
        // A correlativo staged in filaNueva (set_id_informante stages it together with
        // id_asignacion) marks the row as new. Otherwise the key comes from the row already opened
        // in filaActual.
        boolean nuevo = filaNueva.containsKey("correlativo");
        IdInformante id = nuevo ? new IdInformante(filaNueva.getAsInteger("id_asignacion"), filaNueva.getAsInteger("correlativo")) : get_id_informante();
        if (nuevo && id.correlativo == 0) {
            // The next correlativo is the assignment's current maximum plus one, or 1 when it has
            // none: with correlativos 1 and 3 present, the new row gets 4. The value is staged
            // back into filaNueva so the insert writes it.
            id.correlativo = entero("SELECT IFNULL(MAX(correlativo), 0) + 1 FROM enc_informante WHERE id_asignacion = ?", id.id_asignacion);
            filaNueva.put("correlativo", id.correlativo);
        }
        // The caller receives the key, including any correlativo assigned above, only when the
        // base save succeeds.
        return super.guardar() == null ? null : id;
    }

    // Guarda como hijo de padre, salvo que la fila ya tenga padre
    public IdInformante guardar(IdInformante padre) {
        // A parent already staged in filaNueva wins. A parent whose id_asignacion is 0, the
        // no-parent value used by padre, is not staged.
        if (filaNueva.get("id_asignacion_padre") == null && padre.id_asignacion > 0) {
            set_id_informante_padre(padre);
        }
        return guardar();
    }

    // "" al concluir; un texto de error si quedan hijos sin concluir
    public String concluir(String codPregunta) {
        IdInformante id = get_id_informante();
        // Counts direct children only. Grandchildren are not checked here.
        int pendientes = entero("SELECT COUNT(*) " + HIJOS + "NOT IN ('CONCLUIDO', 'ANULADO')", id.id_asignacion, id.correlativo);
        if (pendientes > 0) {
            return "No se puede concluir en <b>" + codPregunta + "</b>: hay " + pendientes + " informante(s) sin concluir.";
        }
        // The key read above is reused after saving to reopen this same row.
        editar();
        set_apiestado(Estado.CONCLUIDO);
        if (guardar() == null) {
            return "No se pudo concluir el informante.";
        }
        abrir(id);
        return "";
    }

    public boolean tieneHijos(IdInformante id) {
        // Goes through contar, so children in any state except ANULADO count, CONCLUIDO ones
        // included.
        return contar(id) > 0;
    }

    // Primer hijo no concluido ni anulado con una pregunta pendiente de su nivel, o null
    public Siguiente tienePendiente(IdInformante padre) {
        Siguiente res = null;
        Flujo flujo = new Flujo();
        // Children are ordered by codigo as a number and then by correlativo, so codes "2" and
        // "10" come in that order, not in text order. The first child that matches is therefore
        // the one with the lowest code.
        Cursor cursor = conn.rawQuery("SELECT id_asignacion, correlativo, id_nivel " + HIJOS + "NOT IN ('CONCLUIDO', 'ANULADO')\n" +
            "ORDER BY CAST(codigo AS INTEGER), correlativo", args(padre.id_asignacion, padre.correlativo));
        // The loop stops at the first match, and the cursor is closed whether or not one was
        // found.
        while (res == null && cursor.moveToNext()) {
            IdInformante hijo = new IdInformante(cursor.getInt(0), cursor.getInt(1));
            // Asks Flujo for the step that follows Encuesta.ultima(hijo) for this child.
            Siguiente siguiente = flujo.siguiente(hijo, Encuesta.ultima(hijo));
            // Accepts only a positive question id (zero and below end the informant or the boleta)
            // whose enc_pregunta id_nivel equals the child's own level. A next step that lands in
            // another level does not count as pending.
            if (siguiente.idSiguiente > 0 && entero("SELECT id_nivel FROM enc_pregunta WHERE id_pregunta = ?", siguiente.idSiguiente) == cursor.getInt(2)) {
                res = siguiente;
            }
        }
        cursor.close();
        return res;
    }

    // Hijos no anulados
    public static int contar(IdInformante padre) {
        return entero("SELECT COUNT(*) " + HIJOS + "<> 'ANULADO'", padre.id_asignacion, padre.correlativo);
    }

    // Boletas (nivel 1) no anuladas de la UPM
    public static int contarBoletas(int idUpm) {
        // The UPM fragment has two placeholders, so idUpm is passed twice.
        return entero("SELECT COUNT(*) FROM enc_informante WHERE id_nivel = 1 AND apiestado <> 'ANULADO' AND " + UPM, idUpm, idUpm);
    }

    // Codigos repetidos entre las boletas de la UPM, o null
    public static String duplicados(int idUpm) {
        // Level-1 codes that are not ANULADO are grouped, and each code that appears two or more
        // times is listed once in numeric order. For example, codes 1, 2, 2, 5, 5 give "Códigos
        // duplicados: 2, 5".
        ArrayList<String> res = lista("SELECT codigo FROM enc_informante\n" +
            "WHERE id_nivel = 1 AND apiestado <> 'ANULADO' AND " + UPM + "\n" +
            "GROUP BY codigo HAVING COUNT(*) > 1 ORDER BY CAST(codigo AS INTEGER)", idUpm, idUpm);
        return res.isEmpty() ? null : "Códigos duplicados: " + TextUtils.join(", ", res);
    }

    // Cerrada por el monitor: su asignacion llego CONCLUIDO del servidor
    public static boolean isClosed(IdInformante id) {
        // Only the assignment is checked, so every informant sharing that id_asignacion reads as
        // closed at the same time.
        return entero("SELECT COUNT(*) FROM ope_asignacion WHERE id_asignacion = ? AND apiestado = 'CONCLUIDO'", id.id_asignacion) > 0;
    }

    // Padre del informante, (0,0) si no tiene
    static IdInformante padre(IdInformante id) {
        // IFNULL turns a missing parent into 0. A key with no row at all also yields (0,0).
        Cursor cursor = conn.rawQuery("SELECT IFNULL(id_asignacion_padre, 0), IFNULL(correlativo_padre, 0) FROM enc_informante WHERE id_asignacion = ? AND correlativo = ?",
            args(id.id_asignacion, id.correlativo));
        IdInformante res = cursor.moveToFirst() ? new IdInformante(cursor.getInt(0), cursor.getInt(1)) : new IdInformante(0, 0);
        cursor.close();
        return res;
    }

    // UPM por la asignacion; si no, la del padre o la de su columna
    public static int getUpm(IdInformante id) {
        // A zero result is treated as "no UPM on the assignment". The lookup then climbs to the
        // parent recursively, and only a row with no parent falls back to its own id_upm column.
        int res = entero("SELECT id_upm FROM ope_asignacion WHERE id_asignacion = ?", id.id_asignacion);
        if (res == 0) {
            IdInformante padre = padre(id);
            res = padre.id_asignacion > 0 ? getUpm(padre) : entero("SELECT id_upm FROM enc_informante WHERE id_asignacion = ? AND correlativo = ?", id.id_asignacion, id.correlativo);
        }
        return res;
    }

    // Informantes anteriores ya cargados en la UPM (id_asignacion*10000+correlativo separados por coma)
    public static String obtenerExistentes(int idUpm) {
        // Keys are packed as id*10000+correlativo, so (57, 2) becomes 570002. GROUP_CONCAT joins
        // them with commas and gives null when no rows match, which is returned as "".
        String res = valor("SELECT GROUP_CONCAT(id_asignacion_anterior * 10000 + correlativo_anterior) FROM enc_informante\n" +
            "WHERE id_asignacion_anterior IS NOT NULL AND correlativo_anterior IS NOT NULL AND apiestado <> 'ANULADO' AND " + UPM, args(idUpm, idUpm));
        return res == null ? "" : res;
    }

    // {id_pregunta, texto} de las preguntas de la ventana inicial; si no hay, la primera pregunta con su codigo
    private static ArrayList<String[]> iniciales(int idProyecto, int idNivel) {
        ArrayList<String[]> res = new ArrayList<String[]>();
        // Window questions (mostrar_ventana not 0) sort first, because "IFNULL(mostrar_ventana, 0)
        // = 0" evaluates to 0 for them and 1 for the rest. Within each group, rows are ordered by
        // codigo_pregunta.
        Cursor cursor = conn.rawQuery("SELECT id_pregunta, IFNULL(pregunta, codigo_pregunta), codigo_pregunta, IFNULL(mostrar_ventana, 0)\n" +
            "FROM enc_pregunta\n" +
            "WHERE id_proyecto = ? AND id_nivel = ? AND apiestado <> 'ANULADO'\n" +
            "ORDER BY IFNULL(mostrar_ventana, 0) = 0, codigo_pregunta", args(idProyecto, idNivel));
        // The loop condition takes every window question. When there are none, it takes only the
        // first row, because after that res is no longer empty. A window question shows its text
        // (or its code if the text is null); the fallback question shows its bare code.
        while (cursor.moveToNext() && (res.isEmpty() || cursor.getInt(3) != 0)) {
            res.add(new String[]{cursor.getString(0), cursor.getString(cursor.getInt(3) != 0 ? 1 : 2)});
        }
        cursor.close();
        // When no question exists at all, a placeholder {"0", ""} keeps one entry so callers still
        // get one heading. Its answer lookup uses id_pregunta 0.
        if (res.isEmpty()) {
            res.add(new String[]{"0", ""});
        }
        return res;
    }

    // Respuestas (fila 1) del informante a las preguntas dadas; "" si falta
    private static ArrayList<String> respuestas(IdInformante id, ArrayList<String[]> preguntas) {
        ArrayList<String> res = new ArrayList<String>();
        for (String[] pregunta : preguntas) {
            // Takes the answer from the lowest fila present for that question.
            String respuesta = valor("SELECT respuesta FROM enc_encuesta WHERE id_asignacion = ? AND correlativo = ? AND id_pregunta = ? ORDER BY fila LIMIT 1",
                args(id.id_asignacion, id.correlativo, pregunta[0]));
            // A missing answer becomes "", so the result stays aligned index by index with
            // preguntas.
            res.add(respuesta == null ? "" : respuesta);
        }
        return res;
    }

    // Antecesor de nivel 1
    private static IdInformante boleta(IdInformante id) {
        // Walks up until padre reports id_asignacion 0, and returns id itself when it has no
        // parent. The parent chain must not loop for this to end.
        for (IdInformante padre = padre(id); padre.id_asignacion > 0; padre = padre(padre)) {
            id = padre;
        }
        return id;
    }

    /**
     * Returns only the texts, in the order iniciales gives them, including the "" placeholder when
     * there are no questions.
     */
    public static ArrayList<String> getPreguntasIniciales(int idProyecto, int idNivel) {
        ArrayList<String> res = new ArrayList<String>();
        for (String[] pregunta : iniciales(idProyecto, idNivel)) {
            res.add(pregunta[1]);
        }
        return res;
    }

    // Respuestas de la boleta (antecesor de nivel 1) a las preguntas iniciales de nivel 1
    public static ArrayList<String> getRespuestasIniciales(IdInformante id) {
        // Always uses the session user's project and level 1, whatever level id has. The answers
        // are read from its root boleta.
        return respuestas(boleta(id), iniciales(Usuario.getProyecto(), 1));
    }

    // Hijos no anulados: id_asignacion*10000+correlativo -> "codigo - descripcion"
    public static Map<Long, String> getRespuestas(IdInformante id) {
        return getRespuestasHijos(id, null, 0);
    }

    // Hijos de padre en los que rpnFormula no vale 0, sin el informante idActual
    public static Map<Long, String> getRespuestasHijos(IdInformante padre, String rpnFormula, int idActual) {
        Map<Long, String> res = new LinkedHashMap<Long, String>();
        // The label joins codigo and descripcion with null parts as "", so a child with both
        // missing shows " - ".
        Cursor cursor = conn.rawQuery("SELECT id_asignacion, correlativo, IFNULL(codigo, '') || ' - ' || IFNULL(descripcion, '') " + HIJOS + "<> 'ANULADO'\n" +
            "ORDER BY CAST(codigo AS INTEGER), correlativo", args(padre.id_asignacion, padre.correlativo));
        while (cursor.moveToNext()) {
            // Uses the same packing as obtenerExistentes: (57, 2) gives 570002. idActual must be
            // packed the same way to exclude a child.
            long clave = cursor.getLong(0) * 10000 + cursor.getLong(1);
            // The formula is evaluated for each child at fila 1, and only children where it is not
            // 0 are kept. LinkedHashMap preserves the SQL order.
            if (clave != idActual && Encuesta.evaluar(rpnFormula, new IdInformante(cursor.getInt(0), cursor.getInt(1)), 1, null, null, null) != 0) {
                res.put(clave, cursor.getString(2));
            }
        }
        cursor.close();
        return res;
    }

    // Guarda en orden_lv la posicion de cada codigo de vivienda; devuelve las filas actualizadas
    public static int reordenarLV(int idUpm, String[] codigos) {
        int res = 0;
        // All updates share one transaction. If any update throws, none of the positions are
        // committed.
        conn.beginTransaction();
        try {
            for (int i = 0; i < codigos.length; i++) {
                ContentValues valores = new ContentValues();
                // Positions start at 1: codigos {"7", "3"} store 1 for code 7 and 2 for code 3.
                // Codes missing from the array keep their old orden_lv. A code held by several
                // rows gives them all the same position, and each updated row adds to res.
                valores.put("orden_lv", i + 1);
                res += conn.update("enc_informante", valores, "id_nivel = 1 AND codigo = ? AND " + UPM, args(codigos[i], idUpm, idUpm));
            }
            conn.setTransactionSuccessful();
        } finally {
            conn.endTransaction();
        }
        return res;
    }

    // Informantes no anulados del nivel en la UPM, en el orden del listado de viviendas
    public ArrayList<Map<String, Object>> obtenerListado(int idUpm, int idNivel) {
        // Rows are ordered by orden_lv and then by codigo as a number. SQLite sorts a null
        // orden_lv ahead of set values.
        return completar(listar("SELECT * FROM enc_informante WHERE id_nivel = ? AND apiestado <> 'ANULADO' AND " + UPM + "\n" +
            "ORDER BY orden_lv, CAST(codigo AS INTEGER)", args(idNivel, idUpm, idUpm)));
    }

    @Override
    public ArrayList<Map<String, Object>> obtenerListado(String where, String orderBy) {
        // Sends the base listing through completar too, so every listing from this class carries
        // the extra keys.
        return completar(super.obtenerListado(where, orderBy));
    }

    // Agrega "preguntas_respuestas_iniciales" (HTML) y "situacion" (del informante anterior) a cada fila
    private static ArrayList<Map<String, Object>> completar(ArrayList<Map<String, Object>> filas) {
        // The questions are loaded once and shared by every row.
        ArrayList<String[]> preguntas = iniciales(Usuario.getProyecto(), 1);
        for (Map<String, Object> fila : filas) {
            // Answers come from the row's level-1 ancestor, so member rows show their boleta's
            // answers.
            ArrayList<String> respuestas = respuestas(boleta(new IdInformante((Integer) fila.get("id_asignacion"), (Integer) fila.get("correlativo"))), preguntas);
            StringBuilder html = new StringBuilder();
            for (int i = 0; i < preguntas.size(); i++) {
                // With two questions, this builds "<b>Q1</b>: a<br><b>Q2</b>: b".
                html.append(i > 0 ? "<br>" : "").append("<b>").append(preguntas.get(i)[1]).append("</b>: ").append(respuestas.get(i));
            }
            fila.put("preguntas_respuestas_iniciales", html.toString());
            // Looks up the previous informant by id_asignacion_anterior and correlativo_anterior.
            // Rows with no match get "".
            String situacion = valor("SELECT situacion FROM enc_informante_anterior WHERE id_asignacion = ? AND correlativo = ?",
                args(fila.get("id_asignacion_anterior"), fila.get("correlativo_anterior")));
            fila.put("situacion", situacion == null ? "" : situacion);
        }
        return filas;
    }

    public Estado get_apiestado() {
        // A null apiestado reads as ELABORADO. Any other text must match an Estado name exactly,
        // or valueOf throws IllegalArgumentException.
        String res = filaActual.getString(filaActual.getColumnIndex("apiestado"));
        return res == null ? Estado.ELABORADO : Estado.valueOf(res);
    }

    public void set_apiestado(Estado value) {
        filaNueva.put("apiestado", value.name());
    }

    public String get_descripcion() {
        return filaActual.getString(filaActual.getColumnIndex("descripcion"));
    }

    public void set_descripcion(String value) {
        filaNueva.put("descripcion", value);
    }

    public IdInformante get_id_informante() {
        return new IdInformante(filaActual.getInt(filaActual.getColumnIndex("id_asignacion")), filaActual.getInt(filaActual.getColumnIndex("correlativo")));
    }

    public void set_id_informante(IdInformante value) {
        filaNueva.put("id_asignacion", value.id_asignacion);
        filaNueva.put("correlativo", value.correlativo);
    }

    // Sin padre devuelve (0,0)
    public IdInformante get_id_informante_padre() {
        return new IdInformante(filaActual.getInt(filaActual.getColumnIndex("id_asignacion_padre")), filaActual.getInt(filaActual.getColumnIndex("correlativo_padre")));
    }

    public void set_id_informante_padre(IdInformante value) {
        filaNueva.put("id_asignacion_padre", value.id_asignacion);
        filaNueva.put("correlativo_padre", value.correlativo);
    }

    public void set_id_informante_anterior(IdInformante value) {
        filaNueva.put("id_asignacion_anterior", value.id_asignacion);
        filaNueva.put("correlativo_anterior", value.correlativo);
    }

    public Integer get_id_nivel() {
        return filaActual.getInt(filaActual.getColumnIndex("id_nivel"));
    }

    public void set_id_nivel(Integer value) {
        filaNueva.put("id_nivel", value);
    }

    public Integer get_id_upm() {
        // Unlike the other integer getters, this one checks isNull, so a missing UPM reads as null
        // rather than a number.
        return filaActual.isNull(filaActual.getColumnIndex("id_upm")) ? null : filaActual.getInt(filaActual.getColumnIndex("id_upm"));
    }

    public void set_id_upm(Integer value) {
        filaNueva.put("id_upm", value);
    }

    public Integer get_id_usuario() {
        return filaActual.getInt(filaActual.getColumnIndex("id_usuario"));
    }

    public void set_id_usuario(Integer value) {
        filaNueva.put("id_usuario", value);
    }

    public void set_codigo(String value) {
        filaNueva.put("codigo", value);
    }

    public void set_codigo_anterior(String value) {
        filaNueva.put("codigo_anterior", value);
    }

    public void set_id_alquiler(Integer value) {
        filaNueva.put("id_alquiler", value);
    }

    public void set_estado(Integer value) {
        filaNueva.put("estado", value);
    }

    public void set_usucre(String value) {
        filaNueva.put("usucre", value);
    }

    public void set_usumod(String value) {
        filaNueva.put("usumod", value);
    }
}
