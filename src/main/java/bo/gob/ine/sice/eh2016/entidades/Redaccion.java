/*
 * Holds enc_redaccion rows, each pairing an id_pregunta with alternative web and Android wording
 * and the usual audit columns. It runs no queries of its own: getters read the row in filaActual,
 * and setters stage values in filaNueva.
 */
package bo.gob.ine.sice.eh2016.entidades;

public class Redaccion extends EntidadId {

	public Redaccion() {
		super("enc_redaccion");
	}
	
	public Integer get_id_redaccion() {
	return filaActual.getInt(filaActual.getColumnIndex("id_redaccion"));
	}
	
	public void set_id_redaccion(Integer value) {
		filaNueva.put("id_redaccion", value);
	}
	
	public Integer get_id_pregunta() {
	return filaActual.getInt(filaActual.getColumnIndex("id_pregunta"));
	}
	
	public void set_id_pregunta(Integer value) {
		filaNueva.put("id_pregunta", value);
	}
	
	public String get_redaccion_web() {
	// Both wording getters check isNull first, so a missing variant returns null rather than an
	// empty string.
	return filaActual.isNull(filaActual.getColumnIndex("redaccion_web")) ? null : filaActual.getString(filaActual.getColumnIndex("redaccion_web"));
	}
	
	public void set_redaccion_web(String value) {
		filaNueva.put("redaccion_web", value);
	}
	
	public String get_redaccion_android() {
	return filaActual.isNull(filaActual.getColumnIndex("redaccion_android")) ? null : filaActual.getString(filaActual.getColumnIndex("redaccion_android"));
	}
	
	public void set_redaccion_android(String value) {
		filaNueva.put("redaccion_android", value);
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
	// Creation data is read without a null check. The modification pair below checks isNull,
	// because those columns may be empty on rows that were never edited.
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
	return filaActual.isNull(filaActual.getColumnIndex("fecmod")) ? null : filaActual.getLong(filaActual.getColumnIndex("fecmod"));
	}
	
	public void set_fecmod(Long value) {
		filaNueva.put("fecmod", value);
	}
	

}
