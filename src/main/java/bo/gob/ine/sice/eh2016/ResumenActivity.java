package bo.gob.ine.sice.eh2016;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.entidades.IdEncuesta;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Informante;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Respuestas del informante; un toque abre esa pregunta en EncuestaActivity.
 */
public class ResumenActivity extends ActionBarActivityProcess implements AdapterView.OnItemClickListener {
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
        Cursor cursor = EntidadId.conn.rawQuery("SELECT e.id_pregunta, e.fila, p.id_nivel, p.codigo_pregunta, p.pregunta, e.respuesta FROM enc_encuesta e JOIN enc_pregunta p ON p.id_pregunta = e.id_pregunta WHERE e.id_asignacion = ? AND e.correlativo = ? ORDER BY p.codigo_pregunta, e.fila",
                new String[]{String.valueOf(idInformante.id_asignacion), String.valueOf(idInformante.correlativo)});
        while (cursor.moveToNext()) {
            Map<String, Object> fila = new HashMap<>();
            fila.put("id", new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)});
            fila.put("titulo", cursor.getString(3) + ". " + Html.fromHtml(cursor.getString(4)).toString().trim());
            fila.put("respuesta", cursor.getString(5));
            valores.add(fila);
        }
        cursor.close();

        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(new SimpleAdapter(this, valores, android.R.layout.simple_list_item_2, new String[]{"titulo", "respuesta"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] pregunta = (int[]) valores.get(position).get("id");
        irEncuesta(new IdEncuesta(idInformante.id_asignacion, idInformante.correlativo, pregunta[0], pregunta[1]), pregunta[2]);
        finish();
    }

    @Override
    public void onBackPressed() {
        Informante informante = new Informante();
        informante.abrir(idInformante);
        irInformante(idInformante.id_asignacion, Informante.getUpm(idInformante), informante.get_id_nivel(), informante.get_id_informante_padre());
        informante.free();
        finish();
    }
}
