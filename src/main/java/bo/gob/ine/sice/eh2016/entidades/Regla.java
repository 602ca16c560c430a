package bo.gob.ine.sice.eh2016.entidades;

/**
 * Reglas de validacion de enc_regla (severidad 1 bloquea, 2 advierte); Encuesta.isValid las evalua.
 */
public class Regla extends EntidadId {

    public Regla() {
        super("enc_regla");
    }

    // Cambia ':' por '|' en regla y rpn, en una sola transaccion
    public void updateRegla() {
        conn.beginTransaction();
        try {
            conn.execSQL("UPDATE enc_regla\n" +
                "SET regla = replace(regla, ':', '|'),\n" +
                "rpn = replace(rpn, ':', '|')");
            conn.setTransactionSuccessful();
        } finally {
            conn.endTransaction();
        }
    }
}
