/*
 * Represents rows of enc_pregunta, the survey questions. Static helpers query the shared conn to
 * find the first question whose code starts with Z, list per-level question summaries in code
 * order, and build an HTML label for one question. procesaEnunciado fills bracketed variables in
 * question text using Encuesta.obtenerValor. updateRegla rewrites the four expression columns in
 * place. Instance getters read filaActual and setters stage values in filaNueva, and the question
 * type is stored as a TipoPregunta ordinal.
 */
package bo.gob.ine.sice.eh2016.entidades;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pregunta extends EntidadId {

    public Pregunta() {
        super("enc_pregunta");
    }

    /**
     * Ordering by codigo_pregunta with LIMIT 1 picks the lowest Z code, e.g. Z01 before Z02.
     * SQLite LIKE ignores ASCII case, so z codes qualify as well. Returns 0 when no code matches.
     */
    public static int cierre() {
        int res = 0;
        String query = "SELECT id_pregunta\n" +
            "FROM enc_pregunta\n" +
            "WHERE codigo_pregunta LIKE 'Z%'\n" +
            "ORDER BY codigo_pregunta\n" +
            "LIMIT 1";
        Cursor cursor = conn.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                res = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }
    
    /**
     * One UPDATE touches every row and turns each ':' into '|' in regla, rpn, formula and
     * rpn_formula. NULL columns stay NULL because replace returns NULL for NULL input. A second
     * run changes nothing, since no colons remain.
     */
    public void updateRegla() {
        conn.beginTransaction();
        try {
            conn.execSQL("UPDATE enc_pregunta\n" +
                "SET regla = replace(regla, ':', '|'),\n" +
                "rpn = replace(rpn, ':', '|'),\n" +
                "formula = replace(formula, ':', '|'),\n" +
                "rpn_formula = replace(rpn_formula, ':', '|')");
            // Marking success before endTransaction commits the change. If execSQL throws, this
            // line is skipped, and the endTransaction in finally rolls the update back.
            conn.setTransactionSuccessful();
        } finally {
            conn.endTransaction();
        }

    }
    
    /**
     * Each map carries exactly the keys id_pregunta, id_tipo_pregunta, minimo and maximo, and the
     * list follows codigo_pregunta order. A level with no questions gives an empty list, not null.
     */
    public static ArrayList<Map<String,Integer>> preguntas(int idNivel) {
    	ArrayList<Map<String,Integer>> res = new ArrayList<Map<String,Integer>>();
    	String query = "SELECT id_pregunta, id_tipo_pregunta, minimo, maximo\n" +
    		"FROM enc_pregunta\n" +
    		"WHERE id_nivel = " + idNivel + "\n" +
    		"ORDER BY codigo_pregunta";
    	Cursor cursor = conn.rawQuery(query, null);
    	// A fresh cursor sits before the first row, so moveToNext visits every row, including the
    	// first.
    	while (cursor.moveToNext()) {
    		Map<String,Integer> map = new HashMap<String,Integer>();
    		map.put("id_pregunta", cursor.getInt(0));
    		map.put("id_tipo_pregunta", cursor.getInt(1));
    		map.put("minimo", cursor.getInt(2));
    		map.put("maximo", cursor.getInt(3));
    		res.add(map);
    	}
    	cursor.close();
    	return res;
    }
    
    public static String procesaEnunciado(IdInformante idInformante, String pregunta) {
        // Replaces every [variable] in the text with its recorded value
        List<String> allMatches = new ArrayList<String>();
        // Matches are collected first and replaced afterwards. Any exception during the lookups
        // returns "[ERROR]" and discards any substitutions already made.
        try {
            // The lazy .*? keeps "[a] y [b]" as two matches instead of one span from the first '['
            // to the last ']'.
            Matcher m = Pattern.compile("\\[(.*?)\\]").matcher(pregunta);
            while (m.find()) {
                String str = m.group();
                allMatches.add(str);
            }
        
            for (String str : allMatches) {
                // The brackets are stripped and the name trimmed, so "[ edad ]" looks up "edad",
                // always passing 1 as the third argument. A null value is shown as ERROR in the
                // text.
                String val = Encuesta.obtenerValor(idInformante, str.substring(1, str.length() - 1).trim(), 1);
                if (val == null) {
                    val = "ERROR";
                }
                // String.replace substitutes every occurrence, so a token that appears twice is
                // replaced on its first pass, and its later duplicate entry finds nothing left to
                // replace.
                pregunta = pregunta.replace(str, val);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        	return "[ERROR]";
        }
        return pregunta;
	}
    
    /**
     * For code P01 and text Edad the query returns "<i><b>P01</b>, Edad</i>". It returns "" when
     * the id is missing or ANULADO, and a null id becomes SQL null, which matches no row. A NULL
     * pregunta makes the whole concatenation NULL.
     */
    public static String getPregunta(Integer id_pregunta) {
        String res = "";
        String query = "SELECT '<i><b>'|| p.codigo_pregunta ||'</b>, '|| p.pregunta ||'</i>'\n" +
            "FROM enc_pregunta p\n" +
            "WHERE id_pregunta = " + id_pregunta + "\n" +
            "AND apiestado <> 'ANULADO'";
        Cursor cursor = conn.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }
        cursor.close();
        return res;
    }	

	public Integer get_id_pregunta() {
    	return filaActual.getInt(filaActual.getColumnIndex("id_pregunta"));
    }
    
    public void set_id_pregunta(Integer value) {
    	filaNueva.put("id_pregunta", value);
    }
	
	public Integer get_id_proyecto() {
    	return filaActual.getInt(filaActual.getColumnIndex("id_proyecto"));
    }
    
    public void set_id_proyecto(Integer value) {
    	filaNueva.put("id_proyecto", value);
    }
	
	public Integer get_id_nivel() {
    	return filaActual.getInt(filaActual.getColumnIndex("id_nivel"));
    }
    
    public void set_id_nivel(Integer value) {
    	filaNueva.put("id_nivel", value);
    }
	
	public Integer get_id_seccion() {
    	// isNull is checked first, so a missing section comes back as null rather than 0.
    	return filaActual.isNull(filaActual.getColumnIndex("id_seccion")) ? null : filaActual.getInt(filaActual.getColumnIndex("id_seccion"));
    }
    
    public void set_id_seccion(Integer value) {
    	filaNueva.put("id_seccion", value);
    }
	
	public String get_codigo_pregunta() {
    	return filaActual.getString(filaActual.getColumnIndex("codigo_pregunta"));
    }
    
    public void set_codigo_pregunta(String value) {
    	filaNueva.put("codigo_pregunta", value);
    }
	
	public String get_pregunta() {
    	return filaActual.getString(filaActual.getColumnIndex("pregunta"));
    }
    
    public void set_pregunta(String value) {
    	filaNueva.put("pregunta", value);
    }
	
	public String get_ayuda() {
    	return filaActual.isNull(filaActual.getColumnIndex("ayuda")) ? null : filaActual.getString(filaActual.getColumnIndex("ayuda"));
    }
    
    public void set_ayuda(String value) {
    	filaNueva.put("ayuda", value);
    }
	
	public String get_instruccion() {
    	return filaActual.isNull(filaActual.getColumnIndex("instruccion")) ? null : filaActual.getString(filaActual.getColumnIndex("instruccion"));
    }
    
    public void set_instruccion(String value) {
    	filaNueva.put("instruccion", value);
    }
	
	public TipoPregunta get_id_tipo_pregunta() {
    	// The stored integer is used as an index into the enum constants, matching the ordinal
    	// written by set_id_tipo_pregunta. Reordering TipoPregunta changes how existing rows
    	// decode, and a value outside the range throws ArrayIndexOutOfBoundsException.
    	return TipoPregunta.values()[filaActual.getInt(filaActual.getColumnIndex("id_tipo_pregunta"))];
    }
    
    public void set_id_tipo_pregunta(TipoPregunta value) {
    	filaNueva.put("id_tipo_pregunta", value.ordinal());
    }
	
	public Integer get_minimo() {
    	return filaActual.getInt(filaActual.getColumnIndex("minimo"));
    }
    
    public void set_minimo(Integer value) {
    	filaNueva.put("minimo", value);
    }
	
	/**
	 * Read as Long here, while preguntas reads the same column with getInt.
	 */
	public Long get_maximo() {
    	return filaActual.getLong(filaActual.getColumnIndex("maximo"));
    }
    
    public void set_maximo(Long value) {
    	filaNueva.put("maximo", value);
    }
	
	public String get_catalogo() {
    	return filaActual.getString(filaActual.getColumnIndex("catalogo"));
    }
    
    public void set_catalogo(String value) {
    	filaNueva.put("catalogo", value);
    }
	
	public Integer get_longitud() {
    	return filaActual.isNull(filaActual.getColumnIndex("longitud")) ? null : filaActual.getInt(filaActual.getColumnIndex("longitud"));
    }
    
    public void set_longitud(Integer value) {
    	filaNueva.put("longitud", value);
    }
	
	public Integer get_bucle() {
    	return filaActual.getInt(filaActual.getColumnIndex("bucle"));
    }
    
    public void set_bucle(Integer value) {
    	filaNueva.put("bucle", value);
    }
	
	public String get_variable_bucle() {
    	return filaActual.getString(filaActual.getColumnIndex("variable_bucle"));
    }
    
    public void set_variable_bucle(String value) {
    	filaNueva.put("variable_bucle", value);
    }
	
	public String get_codigo_especifique() {
    	return filaActual.getString(filaActual.getColumnIndex("codigo_especifique"));
    }
    
    public void set_codigo_especifique(String value) {
    	filaNueva.put("codigo_especifique", value);
    }
	
	public Integer get_mostrar_ventana() {
    	return filaActual.getInt(filaActual.getColumnIndex("mostrar_ventana"));
    }
    
    public void set_mostrar_ventana(Integer value) {
    	filaNueva.put("mostrar_ventana", value);
    }
	
	public String get_variable() {
    	return filaActual.getString(filaActual.getColumnIndex("variable"));
    }
    
    public void set_variable(String value) {
    	filaNueva.put("variable", value);
    }
	
	public Integer get_codigo_especial() {
    	return filaActual.getInt(filaActual.getColumnIndex("codigo_especial"));
    }
    
    public void set_codigo_especial(Integer value) {
    	filaNueva.put("codigo_especial", value);
    }
	
	/**
	 * formula, rpn_formula, regla and rpn are the columns whose ':' separators updateRegla turns
	 * into '|'.
	 */
	public String get_formula() {
    	return filaActual.getString(filaActual.getColumnIndex("formula"));
    }
    
    public void set_formula(String value) {
    	filaNueva.put("formula", value);
    }
	
	public String get_rpn_formula() {
    	return filaActual.getString(filaActual.getColumnIndex("rpn_formula"));
    }
    
    public void set_rpn_formula(String value) {
    	filaNueva.put("rpn_formula", value);
    }
	
	public String get_regla() {
    	return filaActual.getString(filaActual.getColumnIndex("regla"));
    }
    
    public void set_regla(String value) {
    	filaNueva.put("regla", value);
    }
	
	public String get_rpn() {
    	return filaActual.getString(filaActual.getColumnIndex("rpn"));
    }
    
    public void set_rpn(String value) {
    	filaNueva.put("rpn", value);
    }
	
	public String get_mensaje() {
    	return filaActual.getString(filaActual.getColumnIndex("mensaje"));
    }
    
    public void set_mensaje(String value) {
    	filaNueva.put("mensaje", value);
    }
	
	public String get_revision() {
    	return filaActual.getString(filaActual.getColumnIndex("revision"));
    }
    
    public void set_revision(String value) {
    	filaNueva.put("revision", value);
    }
	
	public String get_apiestado() {
    	return filaActual.getString(filaActual.getColumnIndex("apiestado"));
    }
    
    public void set_apiestado(String value) {
    	filaNueva.put("apiestado", value);
    }
	
	public String get_usucre() {
    	return filaActual.getString(filaActual.getColumnIndex("usucre"));
    }
    
    public void set_usucre(String value) {
    	filaNueva.put("usucre", value);
    }
	
	public Long get_feccre() {
    	return filaActual.getLong(filaActual.getColumnIndex("feccre"));
    }
    
    public void set_feccre(Long value) {
    	filaNueva.put("feccre", value);
    }
	
	public String get_usumod() {
    	return filaActual.isNull(filaActual.getColumnIndex("usumod")) ? null : filaActual.getString(filaActual.getColumnIndex("usumod"));
    }
    
    public void set_usumod(String value) {
    	filaNueva.put("usumod", value);
    }
	
	public Long get_fecmod() {
    	// Like usumod, a row that was never modified returns null instead of 0.
    	return filaActual.isNull(filaActual.getColumnIndex("fecmod")) ? null : filaActual.getLong(filaActual.getColumnIndex("fecmod"));
    }
    
    public void set_fecmod(Long value) {
    	filaNueva.put("fecmod", value);
    }
	
}
