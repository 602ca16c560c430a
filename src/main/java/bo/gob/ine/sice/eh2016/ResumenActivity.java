/*
 * Shows every answer stored for one informant, read-only, as two-line rows: question code and text
 * above the answer, ordered by question code and then row. Back opens the informant record to find
 * its level and parent, then returns to the informant list for them.
 */
package bo.gob.ine.sice.eh2016;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Informante;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Respuestas del informante, solo para consulta.
 */
public class ResumenActivity extends ActionBarActivityProcess {
    /**
     * Kept for onBackPressed, which needs the key to reopen the informant.
     */
    private IdInformante idInformante;
    private ArrayList<Map<String, Object>> valores = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informante);
        getSupportActionBar().setTitle("Resumen");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        idInformante = new IdInformante(getIntent().getExtras().getIntArray("IdInformante"));
        // Only the informant's own rows are read; child informants' answers are not included.
        Cursor cursor = EntidadId.conn.rawQuery("SELECT p.codigo_pregunta, p.pregunta, e.respuesta FROM enc_encuesta e JOIN enc_pregunta p ON p.id_pregunta = e.id_pregunta WHERE e.id_asignacion = ? AND e.correlativo = ? ORDER BY p.codigo_pregunta, e.fila",
                new String[]{String.valueOf(idInformante.id_asignacion), String.valueOf(idInformante.correlativo)});
        while (cursor.moveToNext()) {
            Map<String, Object> fila = new HashMap<>();
            // The question text is HTML; fromHtml renders it as plain text and trim drops
            // surrounding whitespace, so "P01" with "<b>Edad</b> " gives "P01. Edad".
            fila.put("titulo", cursor.getString(0) + ". " + Html.fromHtml(cursor.getString(1)).toString().trim());
            fila.put("respuesta", cursor.getString(2));
            valores.add(fila);
        }
        cursor.close();

        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(new SimpleAdapter(this, valores, android.R.layout.simple_list_item_2, new String[]{"titulo", "respuesta"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onBackPressed() {
        Informante informante = new Informante();
        // The record is opened only to read the level and parent passed to irInformante.
        informante.abrir(idInformante);
        irInformante(idInformante.id_asignacion, Informante.getUpm(idInformante), informante.get_id_nivel(), informante.get_id_informante_padre());
        informante.free();
        // Finishing removes the summary from the back stack after navigating.
        finish();
    }
}
