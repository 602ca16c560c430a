/*
 * Drives EncuestaActivity through Robolectric against the questionnaire seed. Informants are
 * created through EncuestaInicialActivity, and each question screen is opened with an IdEncuesta
 * array {assignment, correlative, question, row}. Each question is answered through its own
 * widgets, and Siguiente stores the answer. Results are checked both in enc_encuesta rows and by
 * reopening the screen. The field actual holds the last opened activity so that responder can
 * answer the camera intent, and k numbers the typed answers within one question.
 */
package bo.gob.ine.sice.eh2016;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import bo.gob.ine.sice.eh2016.entidades.*;
import bo.gob.ine.sice.eh2016.preguntas.*;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

public class EncuestaActivityTest extends PruebaBase {

    /**
     * Last activity opened by abrir or set by hand; responder needs it to read and answer the
     * photo capture intent.
     */
    private Activity actual;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // Sesion de enc1 con el cuestionario descargado, como tras la descarga de la app
    private void preparar() throws Exception {
        sesion("enc1", "enc123");
        new Flujo().updateRegla();
        new Pregunta().updateRegla();
        new Regla().updateRegla();
    }

    // Alta de un informante por EncuestaInicialActivity; devuelve el intent con que abre EncuestaActivity
    private Intent alta(int nivel, int[] padre, String nombre) {
        // Correlative 0 asks the initial screen for a new informant. Every child of the layout
        // gets nombre plus its index, e.g. Tienda0, Tienda1, which is why later checks expect
        // 'Tienda1' in the header and 'Luis0' as a member name.
        Intent i = new Intent(app(), EncuestaInicialActivity.class).putExtra("IdInformante", new int[]{1, 0})
                .putExtra("IdNivel", nivel).putExtra("IdPadre", padre);
        EncuestaInicialActivity a = Robolectric.buildActivity(EncuestaInicialActivity.class, i).setup().get();
        ViewGroup l = a.findViewById(R.id.layout_inicial);
        for (int k = 0; k < l.getChildCount(); k++)
            buscar(l.getChildAt(k), EditText.class).setText(nombre + k);
        // guardar(null) is called directly rather than through the button; the intent it starts
        // opens the first question of the new informant.
        a.guardar(null);
        return shadowOf(a).getNextStartedActivity();
    }

    private EncuestaActivity abrir(int nivel, int... id) {
        // id is {assignment, correlative, question, row}, and nivel must be the level that
        // question belongs to.
        Intent i = new Intent(app(), EncuestaActivity.class).putExtra("IdEncuesta", id).putExtra("IdNivel", nivel);
        EncuestaActivity a = Robolectric.buildActivity(EncuestaActivity.class, i).setup().get();
        actual = a;
        return a;
    }

    private PreguntaView preg(Activity a) {
        return buscar(a.findViewById(R.id.layoutEncuesta), PreguntaView.class);
    }

    /**
     * Counter for typed answers: reset before each question, so the first enabled EditText gets 1,
     * the next 2, and so on.
     */
    private int k;

    // Responde con las vistas del propio widget
    private void responder(View v) throws Exception {
        // Walks the widget tree depth-first and answers each control in place: first radio option,
        // a click on checkboxes, second spinner item, rising numbers in text fields. Hidden or
        // disabled EditTexts are skipped, so only fields the user could type into get values.
        if (v instanceof RadioGroup) {
            ((RadioGroup) v).getChildAt(0).performClick();
        } else if (v instanceof CheckBox) {
            v.performClick();
        } else if (v instanceof Spinner && ((Spinner) v).getCount() > 1) {
            ((Spinner) v).setSelection(1);
        } else if (v instanceof EditText && v.isShown() && v.isEnabled()) {
            ((EditText) v).setText(String.valueOf(++k));
        } else if (v instanceof Button && ((Button) v).getText().equals("Capturar")) {
            // 'Capturar' needs no further input here; the value comes from the last known GPS
            // location the test sets.
            v.performClick();
        } else if (v instanceof Button && ((Button) v).getText().equals("Tomar foto")) {
            v.performClick();
            // The camera never runs: the test writes a 4x4 JPEG to the output URI the app
            // requested and reports RESULT_OK, then checks that the ImageView shows a bitmap.
            Intent foto = shadowOf(actual).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
            Uri u = foto.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream out = new FileOutputStream(u.getPath())) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(actual).receiveResult(foto, Activity.RESULT_OK, null);
            assertNotNull(foto(preg(actual)));
        } else if (v instanceof ViewGroup) {
            // Containers are only descended when no earlier branch matched, so children of a
            // RadioGroup or Spinner are not visited a second time.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) responder(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * Takes the first ImageView inside v and expects its drawable to be a BitmapDrawable; any
     * other drawable makes the cast throw.
     */
    private static Bitmap foto(View v) {
        return ((android.graphics.drawable.BitmapDrawable) buscar(v, ImageView.class).getDrawable()).getBitmap();
    }

    private void siguiente(Activity a) {
        a.findViewById(R.id.action_next).performClick();
        // Idling the main looper lets the work queued by Siguiente finish before the caller
        // inspects the screen or the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final java.util.List<String> ESPECIALES = java.util.Arrays.asList("No aplica", "Se niega", "No sabe");

    // Botones de respuesta especial visibles del widget
    private void especiales(View v, java.util.List<View> l) {
        // Only visible buttons count, so special answers the question's mask hides are not
        // collected.
        if (v instanceof Button && v.isShown() && ESPECIALES.contains(((Button) v).getText().toString())) l.add(v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) especiales(((ViewGroup) v).getChildAt(i), l);
    }

    private Encuesta fila(int... id) {
        Encuesta e = new Encuesta();
        // Returns null when no enc_encuesta row exists, which is how the tests prove that a
        // blocked or unjustified answer was not saved.
        return e.abrir(new IdEncuesta(id).where(), null) ? e : null;
    }

    private String estado(int asig, int corr) {
        Informante i = new Informante();
        i.abrir(new IdInformante(asig, corr));
        // Name of the informant's state, e.g. ELABORADO or CONCLUIDO.
        return i.get_apiestado().name();
    }

    // Texto visible de la pantalla
    private static String visto(View v) {
        // Hidden views add nothing. A TextView, including Buttons and EditTexts that extend it,
        // ends the descent and adds one line.
        if (!v.isShown()) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder t = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) t.append(visto(((ViewGroup) v).getChildAt(i)));
        return t.toString();
    }

    private void elegir(Activity a, int opcion) {
        ((RadioGroup) buscar(preg(a), RadioGroup.class)).getChildAt(opcion).performClick();
        siguiente(a);
    }

    private void escribir(Activity a, String texto) {
        buscar(preg(a), EditText.class).setText(texto);
        siguiente(a);
    }

    // Cada pregunta de la semilla (todos los tipos): se responde con su widget, Siguiente la guarda en
    // enc_encuesta y al volver a abrirla se muestra; luego, donde la mascara los ofrece, No aplica / Se niega / No sabe
    @Test
    public void cadaTipoSeGuardaYSeMuestra() throws Exception {
        preparar();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-16.5);
        l.setLongitude(-68.15);
        // The last known GPS location feeds P09, expected as -16.5;-68.15.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // One establishment (1,1) and two members under it, Ana (1,2) and Luis (1,3), so level-2
        // questions and member-based answers have data.
        alta(1, new int[]{0, 0}, "Tienda");
        alta(2, new int[]{1, 1}, "Ana");
        alta(2, new int[]{1, 1}, "Luis");
        // Valores que vienen de fuera del widget: GPS, formula P05 * 12, foto, catalogo, filas de P19, UMV, miembros
        String esperado = " 9=-16.5;-68.15 10=12.00 11=1 17=8322 20=1 21=11 26=10002 27=10003 ";
        // Counts questions that offer special buttons in the second round; the seed must yield
        // exactly six.
        int conEspeciales = 0;
        // Primera ronda: cada pregunta con su widget; segunda: una respuesta especial donde la mascara la ofrece
        for (int ronda = 0; ronda < 2; ronda++)
            for (int p = 1; p <= 28; p++) {
                // Questions 1 to 21 and 28 are level 1 on the establishment (correlative 1), and
                // 22 to 27 are level 2 on the first member (correlative 2). For example, p=23
                // gives id {1,2,23,1}.
                int n = p <= 21 || p == 28 ? 1 : 2, id[] = {1, n, p, 1};
                PreguntaView pv = preg(abrir(n, id));
                java.util.List<View> botones = new java.util.ArrayList<>();
                especiales(pv, botones);
                k = 0;
                if (ronda == 1) {
                    if (botones.isEmpty()) continue;
                    // p % size varies which special is pressed; with three buttons, P04 presses
                    // index 1.
                    botones.get(p % botones.size()).performClick();
                    conEspeciales++;
                } else if (pv instanceof Autocompletar) {
                    EditText t = buscar(pv, EditText.class);
                    ListView lv = buscar(pv, ListView.class);
                    t.setText("taxi");
                    lv.getAdapter().getView(0, null, lv).performClick();
                    // Un caracter escrito tras la opcion elegida la descarta
                    t.append("s");
                    assertEquals("-1", pv.getCodResp());
                    t.setText("taxi");
                    lv.getAdapter().getView(0, null, lv).performClick();
                } else
                    responder(pv);
                String cod = pv.getCodResp(), resp = pv.getResp();
                Estado est = pv.getEstado();
                // In the first round any real code passes, because -1 means unanswered. In the
                // second round the code must be one of 997 to 999.
                assertTrue("P" + p + " " + cod, ronda == 0 ? !cod.equals("-1") : cod.matches("99[789]"));
                // The leading space keeps p=1 from matching ' 11=' or ' 21=', and the trailing
                // space demands the whole code, e.g. P10 must be exactly 12.00.
                if (ronda == 0 && esperado.contains(" " + p + "=")) assertTrue(p + cod, esperado.contains(" " + p + "=" + cod + " "));
                siguiente(actual);
                // The saved row must hold the same code, text and state the widget reported before
                // Siguiente.
                Encuesta e = fila(id);
                assertEquals("P" + p, cod, e.get_codigo_respuesta());
                assertEquals("P" + p, resp, e.get_respuesta());
                assertEquals("P" + p, est, e.get_apiestado());
                e.free();
                // Reopening rebuilds the widget from the stored row: photos must reload their
                // bitmap, and memory spinners must show the saved answer as their second item.
                PreguntaView otra = preg(abrir(n, id));
                assertEquals("P" + p, cod, otra.getCodResp());
                assertEquals("P" + p, resp, otra.getResp());
                assertEquals("P" + p, est, otra.getEstado());
                if (otra instanceof Foto) assertNotNull(foto(otra));
                if (otra instanceof Memoria && ronda == 0) assertEquals(resp, buscar(otra, Spinner.class).getItemAtPosition(1));
            }
        assertEquals(6, conEspeciales);
    }

    // P04 = 150 bloquea; P04 = 50 pide justificacion (menos de 4 letras no pasa); P03 = 2 salta a Z01;
    // P18 = 2 repite P19 en las filas 1 y 2 y sigue en P20
    @Test
    public void siguienteAplicaReglasYFlujos() throws Exception {
        preparar();
        alta(1, new int[]{0, 0}, "Tienda");
        EncuestaActivity a = abrir(1, 1, 1, 4, 1);
        buscar(preg(a), EditText.class).setText("150");
        siguiente(a);
        assertTrue(mensaje(dialogo()).contains("No puede alquilar más de 100 ambientes"));
        aceptar(dialogo());
        // A blocking rule leaves no row behind.
        assertNull(fila(1, 1, 4, 1));
        buscar(preg(a), EditText.class).setText("50");
        siguiente(a);
        AlertDialog d = dialogo();
        assertTrue(mensaje(d).contains("JUSTIFIQUE Más de 20 ambientes"));
        pulsar(d, DialogInterface.BUTTON_POSITIVE, "abc");
        assertNull(fila(1, 1, 4, 1));
        // After the rejected justification the screen stays on P04, so the next Siguiente asks
        // again.
        assertEquals("P04", preg(a).getCod());
        siguiente(a);
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE, "Local grande");
        // An accepted justification is stored as the row's observation, and the screen moves on to
        // P05.
        assertEquals("Local grande", fila(1, 1, 4, 1).get_observacion());
        assertEquals("P05", preg(a).getCod());

        a = abrir(1, 1, 1, 3, 1);
        elegir(a, 1);
        assertEquals("Z01", preg(a).getCod());

        a = abrir(1, 1, 1, 18, 1);
        buscar(preg(a), EditText.class).setText("2");
        // Three passes: P18 = 2 gives two P19 rows, then P20. The text typed in pass f is saved by
        // pass f+1, so row 2 of P19 holds 'Ambiente 1'.
        for (int f = 0; f < 3; f++) {
            siguiente(a);
            assertEquals(f < 2 ? "P19" : "P20", preg(a).getCod());
            buscar(preg(a), EditText.class).setText("Ambiente " + f);
        }
        assertEquals("Ambiente 1", fila(1, 1, 19, 2).get_respuesta());
        // The two P19 rows become P20's two radio options.
        assertEquals(2, buscar(preg(a), RadioGroup.class).getChildCount());
    }

    // Cabecera, avance rapido, anterior, nota, detalle de pregunta y flujos, y salir al listado
    @Test
    public void navegacionNotaDetallesYSalida() throws Exception {
        preparar();
        // Uses the intent produced by the initial screen, so the survey opens as it does for a new
        // form.
        EncuestaActivity a = Robolectric.buildActivity(EncuestaActivity.class, alta(1, new int[]{0, 0}, "Tienda")).setup().get();
        actual = a;
        View cab = a.findViewById(R.id.layout_encuesta_cabecera);
        // The header stays hidden until the information menu toggles it; a second toggle hides it
        // again.
        assertFalse(cab.isShown());
        menu(a, R.id.action_informacion);
        assertTrue(visto(cab).contains("Dirección del establecimiento: Tienda1"));
        menu(a, R.id.action_informacion);
        assertFalse(cab.isShown());

        // Previous on the first question returns to the initial screen of the same informant
        // (1,1).
        a.findViewById(R.id.action_previous).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(EncuestaInicialActivity.class.getName(), i.getComponent().getClassName());
        assertArrayEquals(new int[]{1, 1}, i.getIntArrayExtra("IdInformante"));
        a = abrir(1, 1, 1, 3, 1);
        // Answers P03 with its first option, P04 with 5 and P05 with 100, so forward navigation
        // has answered questions to pass over.
        elegir(a, 0);
        escribir(a, "5");
        escribir(a, "100");
        a = abrir(1, 1, 1, 3, 1);
        // Forward must land on P06, the first unanswered question, and the test waits until it is
        // shown.
        menu(a, R.id.action_forward);
        final EncuestaActivity b = a;
        esperar(() -> preg(b).getCod().equals("P06"));
        // Previous from P06 shows P05 with its stored 100.
        a.findViewById(R.id.action_previous).performClick();
        assertTrue(visto(preg(a)).contains("P05.") && visto(preg(a)).contains("100"));

        // The note appears under the question at once, and becomes the observation of the P05 row
        // when Siguiente saves it.
        menu(a, R.id.action_nota);
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE, "Nota del local");
        assertTrue(visto(preg(a)).contains("Obs: Nota del local"));
        siguiente(a);
        assertEquals("Nota del local", fila(1, 1, 5, 1).get_observacion());

        // Info item 0 gives the question detail for P06 and item 1 its flows; a long press on the
        // question text opens the same choices.
        menu(a, R.id.action_info);
        shadowOf(dialogo()).clickOnItem(0);
        String m = mensaje(dialogo());
        assertTrue(m, m.contains("ID - CODIGO: 6 - P06") && m.contains("TIPO PREGUNTA: Fecha"));
        aceptar(dialogo());
        preg(a).getPregTextView().performLongClick();
        shadowOf(dialogo()).clickOnItem(1);
        assertTrue(mensaje(dialogo()).startsWith("FLUJOS (P06)"));
        aceptar(dialogo());

        // Back asks for confirmation, then opens the informant list for UPM 1 and finishes the
        // activity.
        a.onBackPressed();
        aceptar(dialogo());
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(InformanteActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("IdUpm", 0));
        assertTrue(a.isFinishing());

        // Sin permisos no se dibuja la pregunta, y cerrar la pantalla no falla
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Parametros.permissions);
        Robolectric.buildActivity(EncuestaActivity.class, new Intent(app(), EncuestaActivity.class)
                .putExtra("IdEncuesta", new int[]{1, 1, 3, 1}).putExtra("IdNivel", 1)).setup().destroy();
    }

    // Fin de un miembro (pasa al miembro pendiente, luego al cierre Z01 del padre) y fin de la boleta
    @Test
    public void finDeMiembrosYDeBoleta() throws Exception {
        preparar();
        alta(1, new int[]{0, 0}, "Tienda");
        alta(2, new int[]{1, 1}, "Ana");
        alta(2, new int[]{1, 1}, "Luis");
        // Closing at P28 while both members are open warns about two unfinished informants and
        // leaves the establishment ELABORADO.
        EncuestaActivity a = abrir(1, 1, 1, 28, 1);
        elegir(a, 0);
        assertTrue(mensaje(dialogo()).contains("hay 2 informante(s) sin concluir"));
        assertEquals("ELABORADO", estado(1, 1));
        // Finishing Ana at P27 concludes (1,2) and moves to the pending member, Luis, at S02.
        a = abrir(2, 1, 2, 27, 1);
        elegir(a, 0);
        assertEquals("CONCLUIDO", estado(1, 2));
        assertEquals("S02", preg(a).getCod());
        assertTrue(visto(a.findViewById(R.id.layoutEncuesta)).contains("Informante: Luis0"));
        // Luis takes the second option at S02 and then 5, reaching S06; its first option concludes
        // him and returns to the parent's Z01.
        elegir(a, 1);
        escribir(a, "5");
        assertEquals("S06", preg(a).getCod());
        elegir(a, 0);
        assertEquals("CONCLUIDO", estado(1, 3));
        assertEquals("Z01", preg(a).getCod());
        // Answering Z01 concludes the establishment and shows the Fin dialog; accepting it opens
        // the informant list.
        elegir(a, 0);
        AlertDialog d = dialogo();
        assertEquals("Fin", shadowOf(d).getTitle().toString());
        assertEquals("CONCLUIDO", estado(1, 1));
        aceptar(d);
        assertEquals(InformanteActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
