/*
 * Lists every observation in enc_observacion that is not annulled, in id order, as two-line rows.
 * LEFT JOINs keep observations with no matching informant or question. Those rows show "Boleta -"
 * and leave out the question part.
 */
package bo.gob.ine.sice.eh2016;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Observaciones recibidas (enc_observacion), con el codigo de la boleta y de la pregunta cuando existen.
 */
public class ObservacionActivity extends ActionBarActivityProcess {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informante);
        getSupportActionBar().setTitle("Observaciones");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        ArrayList<Map<String, String>> valores = new ArrayList<>();
        // The query takes no parameters, so observations are not limited to one informant.
        Cursor cursor = EntidadId.conn.rawQuery("SELECT i.codigo, p.codigo_pregunta, o.observacion FROM enc_observacion o LEFT JOIN enc_informante i ON i.id_asignacion = o.id_asignacion AND i.correlativo = o.correlativo LEFT JOIN enc_pregunta p ON p.id_pregunta = o.id_pregunta WHERE o.apiestado <> 'ANULADO' ORDER BY o.id_observacion", null);
        while (cursor.moveToNext()) {
            Map<String, String> fila = new HashMap<>();
            // Informant code "12" with question "P05" gives "Boleta 12, pregunta P05"; with
            // neither, the text is just "Boleta -".
            fila.put("boleta", "Boleta " + (cursor.isNull(0) ? "-" : cursor.getString(0)) + (cursor.isNull(1) ? "" : ", pregunta " + cursor.getString(1)));
            fila.put("observacion", cursor.getString(2));
            valores.add(fila);
        }
        cursor.close();

        ((ListView) findViewById(R.id.list_view)).setAdapter(new SimpleAdapter(this, valores, android.R.layout.simple_list_item_2,
                new String[]{"boleta", "observacion"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
