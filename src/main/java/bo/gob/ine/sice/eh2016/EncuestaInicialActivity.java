/*
 * Builds one Abierta view for each initial question of a level: mostrar_ventana is not 0, the
 * question is not annulled, and order is by question code. Each view is prefilled with the
 * informant's saved answer. guardar first validates every answer and stops at the first error.
 * Only after that does it create the informant (when correlativo is 0) or update its description,
 * save each answer as row 1 of enc_encuesta, and ask Flujo for the question after the last one
 * saved. It then opens that question, or returns to the informant list when there is none; Back
 * also returns to that list without saving.
 */
package bo.gob.ine.sice.eh2016;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import bo.gob.ine.sice.eh2016.entidades.Encuesta;
import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.entidades.Flujo;
import bo.gob.ine.sice.eh2016.entidades.IdEncuesta;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Informante;
import bo.gob.ine.sice.eh2016.entidades.Pregunta;
import bo.gob.ine.sice.eh2016.entidades.Siguiente;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;
import bo.gob.ine.sice.eh2016.preguntas.Abierta;

import java.util.ArrayList;

/**
 * Preguntas iniciales (mostrar_ventana <> 0) del nivel: crea o edita el informante y guarda sus
 * respuestas, luego sigue el flujo desde la ultima de ellas.
 */
public class EncuestaInicialActivity extends ActionBarActivityProcess {
    /**
     * idInformante has correlativo 0 until guardar replaces it with the key returned by
     * Informante.guardar. idPadre is treated as absent when its id_asignacion is 0.
     */
    private IdInformante idInformante, idPadre;
    private int idNivel, idUpm;
    private ArrayList<Abierta> preguntas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_inicial);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        Bundle bundle = getIntent().getExtras();
        idInformante = new IdInformante(bundle.getIntArray("IdInformante"));
        idNivel = bundle.getInt("IdNivel");
        idPadre = new IdInformante(bundle.getIntArray("IdPadre"));
        // The UPM is read from the parent when there is one, otherwise from the informant itself.
        idUpm = Informante.getUpm(idPadre.id_asignacion == 0 ? idInformante : idPadre);

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_inicial);
        Cursor cursor = EntidadId.conn.rawQuery("SELECT id_pregunta FROM enc_pregunta WHERE id_nivel = ? AND id_proyecto = ? AND mostrar_ventana <> 0 AND apiestado <> 'ANULADO' ORDER BY codigo_pregunta",
                new String[]{String.valueOf(idNivel), String.valueOf(Usuario.getProyecto())});
        while (cursor.moveToNext()) {
            Pregunta p = new Pregunta();
            p.abrir(cursor.getInt(0));
            // A null section or length becomes 0 before the view is built.
            Abierta preg = new Abierta(this, p.get_id_pregunta(), p.get_id_seccion() == null ? 0 : p.get_id_seccion(), p.get_codigo_pregunta(),
                    p.get_pregunta(), p.get_longitud() == null ? 0 : p.get_longitud(), p.get_codigo_especial(), p.get_ayuda());
            p.free();
            // Respuesta guardada del informante, si existe
            Encuesta encuesta = new Encuesta();
            // Answers on this screen always use fila 1, both when read here and when written in
            // guardar.
            if (encuesta.abrir(new IdEncuesta(idInformante.id_asignacion, idInformante.correlativo, preg.getId(), 1))) {
                preg.setResp(encuesta.get_respuesta());
                preg.setEstado(encuesta.get_apiestado());
            }
            encuesta.free();
            preguntas.add(preg);
            layout.addView(preg);
        }
        cursor.close();
    }

    public void guardar(View view) {
        StringBuilder descripcion = new StringBuilder();
        for (Abierta preg : preguntas) {
            // La clave da el informante sobre el que se evaluan las reglas
            Encuesta encuesta = new Encuesta();
            encuesta.nuevo();
            encuesta.set_id_encuesta(new IdEncuesta(idInformante.id_asignacion, idInformante.correlativo, preg.getId(), 1));
            // For a new informant, validation runs before the informant exists, so the key still
            // has correlativo 0.
            String mensaje = encuesta.isValid(preg.getCod(), preg.getCodResp(), preg.getResp(), false);
            // An error stops the save before anything is written, so neither the informant nor any
            // answer is stored.
            if (mensaje.startsWith("Error:")) {
                errorMessage(null, "Error!", Html.fromHtml(mensaje.substring(6)));
                return;
            }
            // The description is the answers joined by single spaces, so "Juan" and "Perez" give
            // "Juan Perez".
            descripcion.append(descripcion.length() > 0 ? " " : "").append(preg.getResp());
        }

        Informante informante = new Informante();
        if (idInformante.correlativo == 0) {
            informante.nuevo();
            informante.set_id_informante(new IdInformante(idInformante.id_asignacion, 0));
            informante.set_id_nivel(idNivel);
            informante.set_id_upm(idUpm);
            informante.set_id_usuario(Usuario.getUsuario());
            // The code is one more than the current count: the UPM's boletas at level 1, otherwise
            // the parent's children. With 3 existing, the new code is "4".
            informante.set_codigo(String.valueOf((idNivel == 1 ? Informante.contarBoletas(idUpm) : Informante.contar(idPadre)) + 1));
            informante.set_descripcion(descripcion.toString());
            informante.set_usucre(Usuario.getLogin());
            // The returned key replaces idInformante, so the answers and the flow below use the
            // real correlativo.
            idInformante = informante.guardar(idPadre);
        } else if (informante.abrir(idInformante)) {
            informante.editar();
            informante.set_descripcion(descripcion.toString());
            informante.set_usumod(Usuario.getLogin());
            informante.guardar();
        }
        informante.free();

        // Ends as the id of the last question in the list, the point from which Flujo continues;
        // it stays 0 when the level has no initial questions.
        int idUltima = 0;
        for (Abierta preg : preguntas) {
            Encuesta encuesta = new Encuesta();
            IdEncuesta id = new IdEncuesta(idInformante.id_asignacion, idInformante.correlativo, preg.getId(), 1);
            // An existing answer row is edited and stamped with usumod; a missing row is created
            // and stamped with usucre.
            if (encuesta.abrir(id)) {
                encuesta.editar();
                encuesta.set_usumod(Usuario.getLogin());
            } else {
                encuesta.nuevo();
                encuesta.set_id_encuesta(id);
                encuesta.set_usucre(Usuario.getLogin());
            }
            encuesta.set_id_respuesta(preg.getIdResp());
            encuesta.set_codigo_respuesta(preg.getCodResp());
            encuesta.set_respuesta(preg.getResp());
            encuesta.set_apiestado(preg.getEstado());
            encuesta.guardar();
            encuesta.free();
            idUltima = preg.getId();
        }

        Siguiente s = new Flujo().siguiente(idInformante, idUltima);
        // An idSiguiente above 0 means a next question exists, and it opens at the row Flujo
        // returns.
        if (s.idSiguiente > 0) {
            irEncuesta(new IdEncuesta(idInformante.id_asignacion, idInformante.correlativo, s.idSiguiente, s.fila), idNivel);
        } else {
            irInformante(idInformante.id_asignacion, idUpm, idNivel, idPadre);
        }
        // Finishing removes this screen from the back stack whichever screen comes next.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves for the informant list without saving; for a new informant, idInformante
        // still has correlativo 0 here.
        irInformante(idInformante.id_asignacion, idUpm, idNivel, idPadre);
        finish();
    }
}
