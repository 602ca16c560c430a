package bo.gob.ine.sice.eh2016;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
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

import java.io.File;
import java.io.FileOutputStream;

import bo.gob.ine.sice.eh2016.entidades.*;
import bo.gob.ine.sice.eh2016.preguntas.*;

public class EncuestaActivityTest extends PruebaBase {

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

    // Alta de un informante por EncuestaInicialActivity; devuelve la actividad que esta abre
    private Intent alta(int nivel, int[] padre, String nombre) {
        Intent i = new Intent(app(), EncuestaInicialActivity.class).putExtra("IdInformante", new int[]{1, 0})
                .putExtra("IdNivel", nivel).putExtra("IdPadre", padre);
        EncuestaInicialActivity a = Robolectric.buildActivity(EncuestaInicialActivity.class, i).setup().get();
        ViewGroup l = a.findViewById(R.id.layout_inicial);
        for (int k = 0; k < l.getChildCount(); k++)
            buscar(l.getChildAt(k), EditText.class).setText(nombre + k);
        a.guardar(null);
        return shadowOf(a).getNextStartedActivity();
    }

    private EncuestaActivity abrir(int[] id) {
        Intent i = new Intent(app(), EncuestaActivity.class).putExtra("IdEncuesta", id).putExtra("IdNivel", 1);
        EncuestaActivity a = Robolectric.buildActivity(EncuestaActivity.class, i).setup().get();
        actual = a;
        return a;
    }

    private PreguntaView preg(Activity a) {
        return buscar(a.findViewById(R.id.layoutEncuesta), PreguntaView.class);
    }

    private int k;

    // Responde con las vistas del propio widget
    private void responder(View v) throws Exception {
        if (v instanceof RadioGroup) {
            ((RadioGroup) v).getChildAt(0).performClick();
        } else if (v instanceof CheckBox) {
            v.performClick();
        } else if (v instanceof Spinner && ((Spinner) v).getCount() > 1) {
            ((Spinner) v).setSelection(1);
        } else if (v instanceof EditText && v.isShown() && v.isEnabled()) {
            ((EditText) v).setText(String.valueOf(++k));
        } else if (v instanceof Button && ((Button) v).getText().equals("Capturar")) {
            v.performClick();
        } else if (v instanceof Button && ((Button) v).getText().equals("Tomar foto")) {
            // Robolectric no tiene el escaner de medios con que Android cambia el file:// de apps con target < 30
            app().getApplicationInfo().targetSdkVersion = 30;
            v.performClick();
            app().getApplicationInfo().targetSdkVersion = 28;
            Intent foto = shadowOf(actual).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
            Uri u = foto.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream out = new FileOutputStream(u.getPath())) {
                out.write(new byte[]{1, 2, 3});
            }
            shadowOf(actual).receiveResult(foto, Activity.RESULT_OK, null);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) responder(((ViewGroup) v).getChildAt(i));
        }
    }

    private void siguiente(Activity a) {
        a.findViewById(R.id.action_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final java.util.List<String> ESPECIALES = java.util.Arrays.asList("No aplica", "Se niega", "No sabe");

    // Botones de respuesta especial visibles del widget
    private void especiales(View v, java.util.List<View> l) {
        if (v instanceof Button && v.isShown() && ESPECIALES.contains(((Button) v).getText().toString())) l.add(v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) especiales(((ViewGroup) v).getChildAt(i), l);
    }

    private Encuesta fila(int... id) {
        Encuesta e = new Encuesta();
        return e.abrir(new IdEncuesta(id).where(), null) ? e : null;
    }

    private String estado(int asig, int corr) {
        Informante i = new Informante();
        i.abrir(new IdInformante(asig, corr));
        return i.get_apiestado().name();
    }

    // Cada pregunta de la semilla (todos los tipos): se responde con su widget, Siguiente la guarda en
    // enc_encuesta y al volver a abrirla se muestra; luego, donde la mascara los ofrece, No aplica / Se niega / No sabe
    @Test
    public void cadaTipoSeGuardaYSeMuestra() throws Exception {
        preparar();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-16.5);
        l.setLongitude(-68.15);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        alta(1, new int[]{0, 0}, "Tienda");
        alta(2, new int[]{1, 1}, "Ana");
        alta(2, new int[]{1, 1}, "Luis");
        int especiales = 0;
        for (int p = 1; p <= 28; p++) {
            int[] id = {1, p <= 21 || p == 28 ? 1 : 2, p, 1};
            PreguntaView pv = preg(abrir(id));
            k = 0;
            if (pv instanceof Autocompletar) {
                buscar(pv, EditText.class).setText("taxi");
                ListView lv = buscar(pv, ListView.class);
                lv.getAdapter().getView(0, null, lv).performClick();
            } else
                responder(pv);
            java.util.List<View> botones = new java.util.ArrayList<>();
            especiales(pv, botones);
            for (int vez = 0; vez < (botones.isEmpty() ? 1 : 2); vez++) {
                if (vez == 1) botones.get(p % botones.size()).performClick();
                String cod = pv.getCodResp(), resp = pv.getResp();
                Estado est = pv.getEstado();
                assertFalse("P" + p, cod.equals("-1"));
                siguiente(actual);
                Encuesta e = fila(id);
                assertEquals("P" + p, cod, e.get_codigo_respuesta());
                assertEquals("P" + p, resp, e.get_respuesta());
                assertEquals("P" + p, est, e.get_apiestado());
                e.free();
                PreguntaView otra = preg(abrir(id));
                assertEquals("P" + p, cod, otra.getCodResp());
                assertEquals("P" + p, resp, otra.getResp());
                assertEquals("P" + p, est, otra.getEstado());
                pv = otra;
            }
            especiales += botones.isEmpty() ? 0 : 1;
        }
        assertEquals(6, especiales);
    }

    // P04 = 150 bloquea; P04 = 50 pide justificacion (menos de 4 letras no pasa); P03 = 2 salta a Z01;
    // P18 = 2 repite P19 en las filas 1 y 2 y sigue en P20
    @Test
    public void siguienteAplicaReglasYFlujos() throws Exception {
        preparar();
        alta(1, new int[]{0, 0}, "Tienda");
        EncuestaActivity a = abrir(new int[]{1, 1, 4, 1});
        buscar(preg(a), EditText.class).setText("150");
        siguiente(a);
        assertTrue(mensaje(dialogo()).contains("No puede alquilar más de 100 ambientes"));
        aceptar(dialogo());
        assertNull(fila(1, 1, 4, 1));
        buscar(preg(a), EditText.class).setText("50");
        siguiente(a);
        AlertDialog d = dialogo();
        assertTrue(mensaje(d).contains("JUSTIFIQUE Más de 20 ambientes"));
        pulsar(d, DialogInterface.BUTTON_POSITIVE, "abc");
        assertNull(fila(1, 1, 4, 1));
        assertEquals("P04", preg(a).getCod());
        siguiente(a);
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE, "Local grande");
        assertEquals("Local grande", fila(1, 1, 4, 1).get_observacion());
        assertEquals("P05", preg(a).getCod());

        a = abrir(new int[]{1, 1, 3, 1});
        ((RadioGroup) buscar(preg(a), RadioGroup.class)).getChildAt(1).performClick();
        siguiente(a);
        assertEquals("Z01", preg(a).getCod());

        a = abrir(new int[]{1, 1, 18, 1});
        buscar(preg(a), EditText.class).setText("2");
        for (int f = 0; f < 3; f++) {
            siguiente(a);
            assertEquals(f < 2 ? "P19" : "P20", preg(a).getCod());
            buscar(preg(a), EditText.class).setText("Ambiente " + f);
        }
        assertEquals("Ambiente 1", fila(1, 1, 19, 2).get_respuesta());
        assertEquals(2, buscar(preg(a), RadioGroup.class).getChildCount());
    }
}
