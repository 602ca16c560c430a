package bo.gob.ine.sice.eh2016.entidades;

import android.database.Cursor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Respuestas de enc_encuesta (llave id_asignacion, correlativo, id_pregunta, fila), con la evaluacion
 * de reglas y formulas en notacion postfija.
 */
public class Encuesta extends EntidadId {

    private static final List<String> OPERADORES = Arrays.asList("+", "-", "*", "/", ">", "<", ">=", "<=", "==", "=", "!=", "<>", "&&", "AND", "OR");

    public Encuesta() {
        super("enc_encuesta");
    }

    public boolean abrir(IdEncuesta id) {
        return abrir("id_asignacion = ? AND correlativo = ? AND id_pregunta = ? AND fila = ?", null,
                args(id.id_asignacion, id.correlativo, id.id_pregunta, id.fila));
    }

    private static Float numero(String texto) {
        try {
            return Float.valueOf(texto.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static float sacar(ArrayDeque<Float> pila) {
        Float res = pila.poll();
        return res == null ? 0 : res;
    }

    /**
     * Evalua una expresion postfija de tokens separados por '|': numeros, operadores (comparaciones y
     * logicos dan 1/0, division entre 0 da 0) y codigos o variables de pregunta, que valen su
     * codigo_respuesta en la fila. Un valor que falta o no es numero vale 0; una expresion vacia vale 1.
     * a y c nombran la pregunta que se valida (codigo y variable) y b es su respuesta candidata.
     */
    public static Float evaluar(String rpn, IdInformante idInformante, int fila, Object a, Object b, Object c) {
        if (rpn == null || rpn.trim().isEmpty()) {
            return 1f;
        }
        ArrayDeque<Float> pila = new ArrayDeque<Float>();
        // El operador || queda como ||| tras updateRegla
        for (String token : rpn.replace("|||", "|OR|").split("\\|")) {
            token = token.trim();
            String op = token.toUpperCase();
            if (token.isEmpty()) {
                continue;
            } else if (op.equals("!") || op.equals("NOT")) {
                pila.push(sacar(pila) == 0 ? 1f : 0f);
            } else if (OPERADORES.contains(op)) {
                float y = sacar(pila), x = sacar(pila);
                pila.push(operar(op, x, y));
            } else {
                Float valor = numero(token);
                if (valor == null) {
                    String[] dato = token.equals(a) || token.equals(c) ? new String[]{String.valueOf(b)} : dato(idInformante, token, fila);
                    valor = dato == null || dato[0] == null ? null : numero(dato[0]);
                }
                pila.push(valor == null ? 0f : valor);
            }
        }
        return sacar(pila);
    }

    private static float operar(String op, float x, float y) {
        switch (op) {
            case "+": return x + y;
            case "-": return x - y;
            case "*": return x * y;
            case "/": return y == 0 ? 0 : x / y;
            case ">": return x > y ? 1 : 0;
            case "<": return x < y ? 1 : 0;
            case ">=": return x >= y ? 1 : 0;
            case "<=": return x <= y ? 1 : 0;
            case "==": case "=": return x == y ? 1 : 0;
            case "!=": case "<>": return x != y ? 1 : 0;
            case "&&": case "AND": return x != 0 && y != 0 ? 1 : 0;
            default: return x != 0 || y != 0 ? 1 : 0;
        }
    }

    /**
     * {codigo_respuesta, respuesta} de la pregunta (codigo o variable) en la fila; las preguntas sin
     * bucle usan la fila 1 si no hay otra. Si el informante no la tiene se busca en su padre.
     */
    private static String[] dato(IdInformante idInformante, String variable, int fila) {
        Cursor cursor = conn.rawQuery("SELECT e.codigo_respuesta, e.respuesta\n" +
            "FROM enc_encuesta e, enc_pregunta p\n" +
            "WHERE p.id_pregunta = e.id_pregunta AND e.id_asignacion = ? AND e.correlativo = ?\n" +
            "AND (p.codigo_pregunta = ? OR p.variable = ?)\n" +
            "AND (e.fila = ? OR (IFNULL(p.bucle, 0) = 0 AND e.fila = 1))\n" +
            "ORDER BY e.fila = 1 LIMIT 1", args(idInformante.id_asignacion, idInformante.correlativo, variable, variable, fila));
        String[] res = cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        cursor.close();
        IdInformante padre = res == null ? Informante.padre(idInformante) : null;
        return padre != null && padre.id_asignacion > 0 ? dato(padre, variable, fila) : res;
    }

    // Texto de la respuesta, o null si no hay
    public static String obtenerValor(IdInformante idInformante, String variable, int fila) {
        String[] res = dato(idInformante, variable, fila);
        return res == null ? null : res[1];
    }

    // codigo_respuesta de la pregunta en cada fila; "" si no tiene respuesta
    public static String[] getRespuesta(IdInformante idInformante, String codigo) {
        ArrayList<String> res = lista("SELECT IFNULL(e.codigo_respuesta, '')\n" +
            "FROM enc_encuesta e, enc_pregunta p\n" +
            "WHERE p.id_pregunta = e.id_pregunta AND e.id_asignacion = ? AND e.correlativo = ?\n" +
            "AND (p.codigo_pregunta = ? OR p.variable = ?)\n" +
            "ORDER BY e.fila", idInformante.id_asignacion, idInformante.correlativo, codigo, codigo);
        if (res.isEmpty()) {
            res.add("");
        }
        return res.toArray(new String[0]);
    }

    // Respuestas distintas a la pregunta en los informantes (no anulados) de la UPM
    public static String[] getRespuesta(int idUpm, String codigoPregunta) {
        return lista("SELECT DISTINCT e.respuesta\n" +
            "FROM enc_encuesta e\n" +
            "JOIN enc_pregunta p ON p.id_pregunta = e.id_pregunta\n" +
            "JOIN enc_informante i ON i.id_asignacion = e.id_asignacion AND i.correlativo = e.correlativo\n" +
            "WHERE p.codigo_pregunta = ? AND e.respuesta IS NOT NULL AND i.apiestado <> 'ANULADO'\n" +
            "AND (i.id_upm = ? OR i.id_asignacion IN (SELECT id_asignacion FROM ope_asignacion WHERE id_upm = ?))\n" +
            "ORDER BY e.respuesta", codigoPregunta, idUpm, idUpm).toArray(new String[0]);
    }

    // Filas respondidas de la pregunta variableBucle (fila -> respuesta) en las que rpnFormula no vale 0
    public static Map<Long, String> getRespuestas(IdInformante idInformante, String variableBucle, String rpnFormula) {
        Map<Long, String> res = new LinkedHashMap<Long, String>();
        Cursor cursor = conn.rawQuery("SELECT e.fila, e.respuesta\n" +
            "FROM enc_encuesta e, enc_pregunta p\n" +
            "WHERE p.id_pregunta = e.id_pregunta AND e.id_asignacion = ? AND e.correlativo = ?\n" +
            "AND (p.codigo_pregunta = ? OR p.variable = ?)\n" +
            "ORDER BY e.fila", args(idInformante.id_asignacion, idInformante.correlativo, variableBucle, variableBucle));
        while (cursor.moveToNext()) {
            if (evaluar(rpnFormula, idInformante, cursor.getInt(0), null, null, null) != 0) {
                res.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        cursor.close();
        return res;
    }

    // id_pregunta del ultimo paso respondido, 0 si no hay
    public static int ultima(IdInformante idInformante) {
        return new Flujo().anterior(idInformante)[0];
    }

    // Llave de la fila en edicion: la nueva si se asigno, si no la abierta
    private IdEncuesta clave() {
        if (filaNueva != null && filaNueva.containsKey("id_pregunta")) {
            return new IdEncuesta(filaNueva.getAsInteger("id_asignacion"), filaNueva.getAsInteger("correlativo"), filaNueva.getAsInteger("id_pregunta"), filaNueva.getAsInteger("fila"));
        }
        return filaActual == null ? new IdEncuesta(0, 0, 0, 1) : get_id_encuesta();
    }

    /**
     * "Ok", "Error:<html>" (bloquea) o "Alert:<html>" (se puede justificar). Falta de respuesta ("-1")
     * es error; 997/998/999 pasan. Un valor numerico debe estar entre minimo y maximo cuando la pregunta
     * los define (maximo > minimo; en CerradaBucle el codigo es una fila y no se revisa). Una regla de
     * enc_regla falla si su rpn vale 0: severidad 2 advierte, otra bloquea.
     */
    public String isValid(String codPregunta, String codResp, String resp, boolean esBucle) {
        if (codResp == null || codResp.isEmpty() || codResp.equals("-1")) {
            return "Error:Debe registrar una respuesta.";
        }
        if (codResp.matches("99[789]")) {
            return "Ok";
        }
        IdEncuesta id = clave();
        Cursor cursor = conn.rawQuery("SELECT id_pregunta, minimo, maximo, variable FROM enc_pregunta\n" +
            "WHERE codigo_pregunta = ? AND apiestado <> 'ANULADO'", args(codPregunta));
        if (!cursor.moveToFirst()) {
            cursor.close();
            return "Ok";
        }
        int idPregunta = cursor.getInt(0);
        long minimo = cursor.getLong(1), maximo = cursor.getLong(2);
        String variable = cursor.getString(3);
        cursor.close();
        Float valor = numero(codResp);
        if (!esBucle && valor != null && maximo > minimo && (valor < minimo || valor > maximo)) {
            return "Error:El valor debe estar entre <b>" + minimo + "</b> y <b>" + maximo + "</b>.";
        }
        StringBuilder error = new StringBuilder(), alerta = new StringBuilder();
        cursor = conn.rawQuery("SELECT rpn, IFNULL(mensaje, regla), severidad FROM enc_regla\n" +
            "WHERE id_pregunta = ? AND apiestado <> 'ANULADO'\n" +
            "ORDER BY id_regla", args(idPregunta));
        while (cursor.moveToNext()) {
            if (evaluar(cursor.getString(0), id.getIdInformante(), id.fila, codPregunta, codResp, variable) == 0) {
                StringBuilder destino = cursor.getInt(2) == 2 ? alerta : error;
                destino.append(destino.length() > 0 ? "<br>" : "").append(cursor.getString(1));
            }
        }
        cursor.close();
        return error.length() > 0 ? "Error:" + error : alerta.length() > 0 ? "Alert:" + alerta : "Ok";
    }

    // Guarda como ultimo paso del informante (id_last siguiente al mayor)
    @Override
    public Object guardar() {
        IdEncuesta id = clave();
        return guardar(entero("SELECT IFNULL(MAX(id_last), 0) + 1 FROM enc_encuesta WHERE id_asignacion = ? AND correlativo = ?", id.id_asignacion, id.correlativo));
    }

    // Con idLast -1 la respuesta no cuenta como ultimo paso (Flujo.anterior, ultima)
    public Object guardar(int idLast) {
        filaNueva.put("id_last", idLast);
        if (filaNueva.containsKey("id_pregunta")) {
            if (!filaNueva.containsKey("usucre")) {
                filaNueva.put("usucre", Usuario.getLogin());
            }
            if (!filaNueva.containsKey("feccre")) {
                filaNueva.put("feccre", System.currentTimeMillis() / 1000);
            }
        }
        return super.guardar();
    }

    public IdEncuesta get_id_encuesta() {
        return new IdEncuesta(filaActual.getInt(filaActual.getColumnIndex("id_asignacion")), filaActual.getInt(filaActual.getColumnIndex("correlativo")),
            filaActual.getInt(filaActual.getColumnIndex("id_pregunta")), filaActual.getInt(filaActual.getColumnIndex("fila")));
    }

    public void set_id_encuesta(IdEncuesta value) {
        filaNueva.put("id_asignacion", value.id_asignacion);
        filaNueva.put("correlativo", value.correlativo);
        filaNueva.put("id_pregunta", value.id_pregunta);
        filaNueva.put("fila", value.fila);
    }

    public Long get_id_respuesta() {
        return filaActual.isNull(filaActual.getColumnIndex("id_respuesta")) ? null : filaActual.getLong(filaActual.getColumnIndex("id_respuesta"));
    }

    public void set_id_respuesta(Long value) {
        filaNueva.put("id_respuesta", value);
    }

    public String get_codigo_respuesta() {
        return filaActual.getString(filaActual.getColumnIndex("codigo_respuesta"));
    }

    public void set_codigo_respuesta(String value) {
        filaNueva.put("codigo_respuesta", value);
    }

    public String get_respuesta() {
        return filaActual.getString(filaActual.getColumnIndex("respuesta"));
    }

    public void set_respuesta(String value) {
        filaNueva.put("respuesta", value);
    }

    public String get_observacion() {
        return filaActual.getString(filaActual.getColumnIndex("observacion"));
    }

    public void set_observacion(String value) {
        filaNueva.put("observacion", value);
    }

    public Estado get_apiestado() {
        String res = filaActual.getString(filaActual.getColumnIndex("apiestado"));
        return res == null ? Estado.ELABORADO : Estado.valueOf(res);
    }

    // Sin estado queda ELABORADO
    public void set_apiestado(Estado value) {
        filaNueva.put("apiestado", (value == null ? Estado.ELABORADO : value).name());
    }

    public void set_usucre(String value) {
        filaNueva.put("usucre", value);
    }

    public void set_usumod(String value) {
        filaNueva.put("usumod", value);
    }

    public void set_fecmod(Long value) {
        filaNueva.put("fecmod", value);
    }

    public void set_latitud(String value) {
        filaNueva.put("latitud", value);
    }

    public void set_longitud(String value) {
        filaNueva.put("longitud", value);
    }
}
