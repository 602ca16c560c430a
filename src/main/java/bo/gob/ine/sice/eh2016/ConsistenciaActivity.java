/*
 * Shows the answers that fail Encuesta.isValid, both for one informant and for informants whose
 * parent key equals it. One SQL query joins enc_encuesta with the question and informant tables.
 * For each row, the code rebuilds an Encuesta key to validate the answer and keeps each failure as
 * a title and message pair for a two-line SimpleAdapter. When nothing fails, an information
 * message is shown with the callback name "finish".
 */
package bo.gob.ine.sice.eh2016;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import bo.gob.ine.sice.eh2016.entidades.Encuesta;
import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.entidades.IdEncuesta;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.TipoPregunta;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Respuestas de la boleta (y de sus miembros) que no pasan las validaciones.
 */
public class ConsistenciaActivity extends ActionBarActivityProcess {
    /**
     * Each row holds the "titulo" and "mensaje" keys that the adapter binds to text1 and text2.
     */
    private ArrayList<Map<String, Object>> valores = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informante);
        getSupportActionBar().setTitle("Consistencias");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // The informant key arrives as the int array extra "IdInformante".
        IdInformante id = new IdInformante(getIntent().getExtras().getIntArray("IdInformante"));
        String asig = String.valueOf(id.id_asignacion), corr = String.valueOf(id.correlativo);
        // The same asignacion and correlativo pair is bound twice. The first pair matches the
        // informant itself, and the second matches its children through the parent columns.
        // Results are grouped by id_nivel, then by informant code, question code and row.
        Cursor cursor = EntidadId.conn.rawQuery("SELECT e.id_asignacion, e.correlativo, e.id_pregunta, e.fila, p.id_nivel, p.codigo_pregunta, e.codigo_respuesta, e.respuesta, i.codigo, p.id_tipo_pregunta FROM enc_encuesta e JOIN enc_pregunta p ON p.id_pregunta = e.id_pregunta JOIN enc_informante i ON i.id_asignacion = e.id_asignacion AND i.correlativo = e.correlativo WHERE (i.id_asignacion = ? AND i.correlativo = ?) OR (i.id_asignacion_padre = ? AND i.correlativo_padre = ?) ORDER BY p.id_nivel, i.codigo, p.codigo_pregunta, e.fila",
                new String[]{asig, corr, asig, corr});
        while (cursor.moveToNext()) {
            IdEncuesta idEncuesta = new IdEncuesta(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
            Encuesta encuesta = new Encuesta();
            encuesta.nuevo();
            encuesta.set_id_encuesta(idEncuesta);
            // The last argument is true only when the question's type equals
            // TipoPregunta.CerradaBucle.
            String mensaje = encuesta.isValid(cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(9) == TipoPregunta.CerradaBucle.ordinal());
            // Only the exact string "Ok" counts as valid, so any other message becomes a row.
            if (!mensaje.equals("Ok")) {
                Map<String, Object> fila = new HashMap<>();
                // Rows with id_nivel above 1 get the member code as a prefix. For example, level
                // 2, code "3", question "P01" and answer "5" give "Miembro 3: P01 = 5".
                fila.put("titulo", (cursor.getInt(4) > 1 ? "Miembro " + cursor.getString(8) + ": " : "") + cursor.getString(5) + " = " + cursor.getString(7));
                // The first six characters of the message are dropped, the length of a prefix such
                // as "Error:", before the HTML is rendered to plain text.
                fila.put("mensaje", Html.fromHtml(mensaje.substring(6)).toString());
                valores.add(fila);
            }
        }
        cursor.close();
        // The empty list is still set below; the message only tells the user there were no
        // failures.
        if (valores.isEmpty()) {
            informationMessage("finish", "Consistencias", Html.fromHtml("No se encontraron inconsistencias."));
        }

        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(new SimpleAdapter(this, valores, android.R.layout.simple_list_item_2, new String[]{"titulo", "mensaje"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
