package bo.gob.ine.sice.eh2016.entidades;

import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.Map;

public class Respuesta extends EntidadId {

    public Respuesta() {
        super("enc_respuesta");
    }

    // Opciones de la pregunta: codigo -> respuesta, en orden de codigo
    public static Map<Integer, String> getRespuestas(int idPregunta) {
        Map<Integer, String> res = new LinkedHashMap<>();
        Cursor cursor = conn.rawQuery("SELECT codigo, respuesta FROM enc_respuesta WHERE id_pregunta = ? AND apiestado <> 'ANULADO' ORDER BY codigo", new String[]{String.valueOf(idPregunta)});
        while (cursor.moveToNext()) {
            res.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        return res;
    }
}
