package bo.gob.ine.sice.eh2016.entidades;

import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpmHijo extends EntidadId {

    public UpmHijo() {
        super("ope_upm_hijo");
    }

    public static Map<Integer, String> getRespuestas(int idUpm) {
        Map<Integer, String> res = new LinkedHashMap<>();
        Cursor cursor = conn.rawQuery("SELECT id_upm_hijo, codigo || ' - ' || nombre FROM ope_upm_hijo WHERE id_upm = ? ORDER BY codigo", new String[]{String.valueOf(idUpm)});
        while (cursor.moveToNext()) {
            res.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        return res;
    }
}
