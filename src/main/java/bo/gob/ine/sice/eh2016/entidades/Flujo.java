package bo.gob.ine.sice.eh2016.entidades;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Map;

/**
 * Saltos entre preguntas (enc_flujo) y el recorrido de la boleta: siguiente y anterior pregunta.
 */
public class Flujo extends EntidadId {

    public Flujo() {
        super("enc_flujo");
    }

    // Cambia ':' por '|' en regla y rpn, en una sola transaccion
    public void updateRegla() {
        conn.beginTransaction();
        try {
            conn.execSQL("UPDATE enc_flujo\n" +
                "SET regla = replace(regla, ':', '|'),\n" +
                "rpn = replace(rpn, ':', '|')");
            conn.setTransactionSuccessful();
        } finally {
            conn.endTransaction();
        }
    }

    /**
     * Siguiente paso despues de idPregunta: el primer flujo (por orden) cuyo rpn no vale 0, si no la
     * siguiente pregunta del nivel por codigo. Un bloque de bucle (preguntas seguidas con el mismo bucle
     * y variable_bucle) se repite por fila hasta el valor de variable_bucle. -2 si no hay siguiente.
     */
    public Siguiente siguiente(IdInformante idInformante, int idPregunta) {
        Siguiente res = new Siguiente();
        res.idSiguiente = -2;
        res.fila = 1;
        res.idInformante = idInformante;
        if (idPregunta <= 0) {
            // Sin respuestas: primera pregunta del nivel del informante
            int primera = entero("SELECT id_pregunta FROM enc_pregunta\n" +
                "WHERE id_proyecto = ? AND apiestado <> 'ANULADO'\n" +
                "AND id_nivel = (SELECT id_nivel FROM enc_informante WHERE id_asignacion = ? AND correlativo = ?)\n" +
                "ORDER BY codigo_pregunta LIMIT 1", Usuario.getProyecto(), idInformante.id_asignacion, idInformante.correlativo);
            if (primera > 0) {
                res.idSiguiente = primera;
            }
            return res;
        }
        // Fila de la ultima respuesta guardada de la pregunta
        int fila = Math.max(1, entero("SELECT fila FROM enc_encuesta\n" +
            "WHERE id_asignacion = ? AND correlativo = ? AND id_pregunta = ?\n" +
            "ORDER BY id_last DESC LIMIT 1", idInformante.id_asignacion, idInformante.correlativo, idPregunta));
        ArrayList<String[]> nivel = nivel(idPregunta);
        int i = indice(nivel, idPregunta), j = i + 1, destino = 0;
        boolean salto = false;
        Cursor cursor = conn.rawQuery("SELECT id_pregunta_destino, rpn FROM enc_flujo\n" +
            "WHERE id_pregunta = ? AND apiestado <> 'ANULADO'\n" +
            "ORDER BY orden", args(idPregunta));
        while (!salto && cursor.moveToNext()) {
            if (Encuesta.evaluar(cursor.getString(1), idInformante, fila, null, null, null) != 0) {
                salto = true;
                destino = cursor.getInt(0);
                j = indice(nivel, destino);
            }
        }
        cursor.close();
        String bloque = bloque(nivel, i);
        if (bloque != null && !bloque.equals(bloque(nivel, j)) && (!salto || destino > 0) && fila < total(nivel, i, idInformante)) {
            // Fin del bloque en esta fila: vuelve a su primera pregunta con la fila siguiente
            while (bloque.equals(bloque(nivel, i - 1))) {
                i--;
            }
            j = i;
            fila++;
        } else if (bloque == null || !bloque.equals(bloque(nivel, j))) {
            fila = 1;
            // Se saltan los bloques sin filas
            for (String b; (b = bloque(nivel, j)) != null && total(nivel, j, idInformante) < 1; ) {
                while (b.equals(bloque(nivel, j))) {
                    j++;
                }
            }
        }
        res.fila = fila;
        if (j >= 0 && j < nivel.size()) {
            res.idSiguiente = Integer.parseInt(nivel.get(j)[0]);
        } else if (j < 0) {
            // Flujo hacia otro nivel, o <= 0 para terminar la boleta
            res.idSiguiente = destino;
        }
        return res;
    }

    /**
     * {id_pregunta, fila} del ultimo paso (mayor id_last); las respuestas guardadas con id_last -1 no
     * cuentan. {0, 1} si no hay.
     */
    public int[] anterior(IdInformante idInformante) {
        int[] res = {0, 1};
        Cursor cursor = conn.rawQuery("SELECT id_pregunta, fila FROM enc_encuesta\n" +
            "WHERE id_asignacion = ? AND correlativo = ? AND id_last > 0\n" +
            "ORDER BY id_last DESC LIMIT 1", args(idInformante.id_asignacion, idInformante.correlativo));
        if (cursor.moveToFirst()) {
            res = new int[]{cursor.getInt(0), cursor.getInt(1)};
        }
        cursor.close();
        return res;
    }

    // Siguiente pregunta del nivel por codigo, sin reglas; 0 si no hay
    public int siguienteDirecta(int idPregunta) {
        ArrayList<String[]> nivel = nivel(idPregunta);
        int i = indice(nivel, idPregunta) + 1;
        return i > 0 && i < nivel.size() ? Integer.parseInt(nivel.get(i)[0]) : 0;
    }

    public ArrayList<Map<String, Object>> flujoDestino(int idPregunta) {
        return listar("SELECT * FROM enc_flujo WHERE id_pregunta = ? AND apiestado <> 'ANULADO' ORDER BY orden", String.valueOf(idPregunta));
    }

    public ArrayList<Map<String, Object>> flujoOrigen(int idPregunta) {
        return listar("SELECT * FROM enc_flujo WHERE id_pregunta_destino = ? AND apiestado <> 'ANULADO' ORDER BY id_pregunta, orden", String.valueOf(idPregunta));
    }

    // Preguntas del nivel y proyecto de idPregunta por codigo: {id_pregunta, bloque de bucle o null, variable_bucle}
    private ArrayList<String[]> nivel(int idPregunta) {
        ArrayList<String[]> res = new ArrayList<String[]>();
        Cursor cursor = conn.rawQuery("SELECT p.id_pregunta, CASE WHEN p.bucle <> 0 THEN p.bucle || '|' || IFNULL(p.variable_bucle, '') END, p.variable_bucle\n" +
            "FROM enc_pregunta p, enc_pregunta q\n" +
            "WHERE q.id_pregunta = ? AND p.id_nivel IS q.id_nivel AND p.id_proyecto IS q.id_proyecto\n" +
            "AND (p.apiestado <> 'ANULADO' OR p.id_pregunta = q.id_pregunta)\n" +
            "ORDER BY p.codigo_pregunta", args(idPregunta));
        while (cursor.moveToNext()) {
            res.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        cursor.close();
        return res;
    }

    private static int indice(ArrayList<String[]> nivel, int idPregunta) {
        for (int i = 0; i < nivel.size(); i++) {
            if (nivel.get(i)[0].equals(String.valueOf(idPregunta))) {
                return i;
            }
        }
        return -1;
    }

    private static String bloque(ArrayList<String[]> nivel, int i) {
        return i >= 0 && i < nivel.size() ? nivel.get(i)[1] : null;
    }

    // Cantidad de filas del bloque: el valor de su variable_bucle (un numero o una variable)
    private static float total(ArrayList<String[]> nivel, int i, IdInformante idInformante) {
        return Encuesta.evaluar(nivel.get(i)[2], idInformante, 1, null, null, null);
    }
}
