package bo.gob.ine.sice.eh2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import bo.gob.ine.sice.eh2016.entidades.DataBase;
import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.entidades.Flujo;
import bo.gob.ine.sice.eh2016.entidades.Pregunta;
import bo.gob.ine.sice.eh2016.entidades.Regla;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

/** Base de las pruebas: servidor sustituto, permisos, serie del dispositivo y base local nueva. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    protected static final String HOST = "http://encuestas.example/sice_ipcalq/index.php/";

    @Before
    public void iniciar() throws Exception {
        ServidorPrueba.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Parametros.permissions);
        serie("serie-1");
        DataBase.conectar();
    }

    @After
    public void detener() throws Exception {
        ServidorPrueba.stop();
    }

    protected static void serie(String serie) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, serie);
    }

    /** Sesion abierta como en el ingreso: autentica en el servidor, descarga los datos, convierte las reglas y valida localmente. */
    protected static void sesion(String login, String pass) throws Exception {
        String r = leer(HOST + "c_export/autenticar?login=" + login + "&password=" + pass + "&serie=" + Usuario.getSerie());
        if (!r.equals("Ok")) throw new IllegalStateException(r);
        descargar(HOST + "c_export?serie=" + Usuario.getSerie());
        new Flujo().updateRegla();
        new Pregunta().updateRegla();
        new Regla().updateRegla();
        if (!Usuario.autenticar(login, pass).equals("Ok")) throw new IllegalStateException(login);
    }

    protected static void descargar(String url) throws Exception {
        File zip = File.createTempFile("descarga", ".zip");
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(zip)) {
            in.transferTo(out);
        }
        DataBase.copiarZip(zip.getPath(), true);
    }

    protected static String leer(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8").trim();
        }
    }

    /** Procesa la cola principal hasta que se cumpla la condicion (las tareas corren en otro hilo). */
    protected static void esperar(Callable<Boolean> condicion) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Tiempo agotado");
    }

    /** Espera el dialogo visible cuyo titulo o mensaje contiene el texto. */
    protected static AlertDialog ver(String texto) throws Exception {
        esperar(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && mensaje(d).contains(texto);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Espera y devuelve la siguiente actividad que la dada inicio. */
    protected static Intent abierta(Activity a) throws Exception {
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    protected static long cuenta(String tabla) {
        return DatabaseUtils.queryNumEntries(EntidadId.conn, tabla);
    }

    /** Elige un item del menu de opciones. */
    protected static void menu(Activity a, int item) {
        a.onOptionsItemSelected(new RoboMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera un dialogo nuevo (distinto de los ya vistos) y lo devuelve. */
    protected static AlertDialog dialogo() throws Exception {
        final AlertDialog[] d = new AlertDialog[1];
        esperar(() -> {
            d[0] = ShadowAlertDialog.getLatestAlertDialog();
            return d[0] != null && d[0].isShowing();
        });
        return d[0];
    }

    protected static String mensaje(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle()) + " " + shadowOf(d).getMessage();
    }

    /** Pulsa un boton del dialogo, escribiendo antes el texto en su campo cuando lo tiene. */
    protected static void pulsar(AlertDialog d, int boton, String texto) {
        if (texto != null) {
            EditText e = buscar(d.getWindow().getDecorView(), EditText.class);
            e.setText(texto);
        }
        d.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void aceptar(AlertDialog d) {
        pulsar(d, DialogInterface.BUTTON_POSITIVE, null);
    }

    // Desliza la fila dx pixeles (negativo: a la izquierda) y la suelta con el toque que lee el desliz
    protected static void deslizar(android.view.View v, float dx) {
        for (int accion : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL})
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, accion == MotionEvent.ACTION_DOWN ? 300 : 300 + dx, 10, 0));
        v.performClick();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T buscar(android.view.View v, Class<T> tipo) {
        if (tipo.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = buscar(g.getChildAt(i), tipo);
                if (t != null) return t;
            }
        }
        return null;
    }
}
