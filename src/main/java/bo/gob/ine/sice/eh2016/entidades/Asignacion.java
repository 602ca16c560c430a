/*
 * Reads and writes rows of the ope_asignacion table through the shared conn and the row buffers
 * inherited from EntidadId. The static helpers run raw SQL to find an assignment id from a UPM and
 * user, the UPM of an assignment, and whether earlier informants are linked or still pending for
 * it. Getters read the row currently held in filaActual, and setters stage column values in
 * filaNueva.
 */
package bo.gob.ine.sice.eh2016.entidades;

import android.database.Cursor;

public class Asignacion extends EntidadId {

	public Asignacion() {
		super("ope_asignacion");
	}
	
	/**
	 * Returns null when no row matches. Because the loop walks every row and overwrites res, a
	 * duplicated (id_upm, id_usuario) pair yields the id from the last row in cursor order.
	 */
	public static Integer get_asignacion(int idUpm, int idUsuario) {
		Integer res = null;
		String query = "SELECT id_asignacion\n" +
			"FROM ope_asignacion\n" +
			"WHERE id_upm = " + idUpm + "\n" +
			"AND id_usuario = " + idUsuario;
		Cursor cursor = conn.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				res = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		// The cursor is closed on both the found and not-found paths before the result is
		// returned.
		cursor.close();
		return res;
	}
	
	/**
	 * Works like get_asignacion, keyed on id_asignacion: null when the assignment is absent,
	 * otherwise the id_upm of the last matching row.
	 */
	public static Integer getUpm(int idAsignacion) {
		Integer res = null;
		String query = "SELECT id_upm\n" +
			"FROM ope_asignacion\n" +
			"WHERE id_asignacion = " + idAsignacion;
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
     * True when at least one level-1 informant of this assignment that is not ANULADO carries a
     * previous assignment and joins to an enc_informante_anterior row on both correlativo and
     * previous assignment id. moveToFirst only tests whether any joined row exists.
     */
    public static boolean hayEstablecimientosAnteriores(int idAsignacion) {
    	Boolean b = false;
        Cursor cursor = conn.rawQuery(
            "SELECT i.id_asignacion FROM enc_informante i " +
            		"JOIN ope_asignacion a on (a.id_asignacion = " + idAsignacion + " AND a.id_asignacion=i.id_asignacion AND i.id_nivel=1 AND i.id_asignacion_anterior IS NOT NULL AND i.apiestado <> 'ANULADO') " +
            		"JOIN enc_informante_anterior  ia on ( ia.correlativo=i.correlativo_anterior AND ia.id_asignacion=i.id_asignacion_anterior) ", null);
                
        b = cursor.moveToFirst();
        cursor.close();
        return b;
    }
    
    /**
     * True when the UPM(s) of this assignment hold a previous informant not yet referenced by a
     * non-ANULADO informant of this assignment. Both sides build the key
     * id_asignacion*10000+correlativo, e.g. assignment 12, correlativo 7 gives 120007, and the key
     * stays distinct only while correlativo is below 10000.
     */
    public static boolean hayEstablecimientosAnteriores2(int idAsignacion) {

        Cursor cursor = conn.rawQuery(
                "SELECT (ia.id_asignacion*10000+ ia.correlativo) FROM enc_informante_anterior ia   where  (ia.id_asignacion*10000+ ia.correlativo) not in ( " +
                        "select (id_asignacion_anterior*10000+ correlativo_anterior) from enc_informante where id_asignacion="+ idAsignacion +"  AND apiestado <> 'ANULADO') " +
                        "  AND ia.id_upm in (select id_upm  from ope_asignacion where id_asignacion in ( "+ idAsignacion +"  )) ",
                null);
        Boolean resp = cursor.moveToFirst();
        cursor.close();
        return resp;
    }
	
	public Integer get_id_asignacion() {
	return filaActual.getInt(filaActual.getColumnIndex("id_asignacion"));
	}
	
	public void set_id_asignacion(Integer value) {
		filaNueva.put("id_asignacion", value);
	}
	
	public Integer get_id_usuario() {
	return filaActual.getInt(filaActual.getColumnIndex("id_usuario"));
	}
	
	public void set_id_usuario(Integer value) {
		filaNueva.put("id_usuario", value);
	}
	
	public Integer get_id_upm() {
	return filaActual.getInt(filaActual.getColumnIndex("id_upm"));
	}
	
	public void set_id_upm(Integer value) {
		filaNueva.put("id_upm", value);
	}
	
	public Integer get_gestion() {
	return filaActual.getInt(filaActual.getColumnIndex("gestion"));
	}
	
	public void set_gestion(Integer value) {
		filaNueva.put("gestion", value);
	}
	
	public Integer get_mes() {
	return filaActual.getInt(filaActual.getColumnIndex("mes"));
	}
	
	public void set_mes(Integer value) {
		filaNueva.put("mes", value);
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
	return filaActual.getString(filaActual.getColumnIndex("usumod"));
	}
	
	public void set_usumod(String value) {
		filaNueva.put("usumod", value);
	}
	
	public Long get_fecmod() {
	return filaActual.getLong(filaActual.getColumnIndex("fecmod"));
	}
	
	public void set_fecmod(Long value) {
		filaNueva.put("fecmod", value);
	}
	
	/**
	 * Read with getInt and no isNull check, unlike the nullable getters in the other entities.
	 */
	public Integer get_revisita() {
	return filaActual.getInt(filaActual.getColumnIndex("revisita"));
	}
	
	public void set_revisita(Integer value) {
		filaNueva.put("revisita", value);
	}
	

}
