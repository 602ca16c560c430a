/*
 * Drives MainActivity under Robolectric through its options menu, dialogs and list rows, with the
 * substitute server answering every download and upload. Each test first opens a session through
 * PruebaBase.sesion and then builds a fresh activity, so the list loads the assignments downloaded
 * for the user. Tests write straight to the shared static connection EntidadId.conn to seed or
 * clear tables, then poll with esperar until background work shows up in the database or in a
 * dialog. Started activities are taken from the shadow's queue, checked against the expected class
 * and built by hand, so each screen of a flow runs in turn.
 */
package bo.gob.ine.sice.eh2016;

import static bo.gob.ine.sice.eh2016.SplashActivityTest.copia;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import bo.gob.ine.sice.eh2016.entidades.Configuracion;
import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

public class MainActivityTest extends PruebaBase {

    /**
     * Short name for the positive button, passed to pulsar to confirm a dialog.
     */
    private static final int SI = DialogInterface.BUTTON_POSITIVE;

    /**
     * The session is opened before the activity is built because the list is filled during setup,
     * so a later session would leave it empty; the first test expects 2 rows from this data.
     */
    private static MainActivity main() throws Exception {
        sesion("enc1", "enc123");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Checks the intent's target class before building, so a wrong screen fails with both class
     * names instead of a later cast error.
     */
    private static <T extends Activity> T abrir(Class<T> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Idles the main looper first so pending adapter changes are laid out; getChildAt counts
     * visible children, so i is the position on screen and the result is null when fewer rows are
     * shown.
     */
    private static View fila(Activity a, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) a.findViewById(R.id.list_view)).getChildAt(i);
    }

    /**
     * Waits for the dialog whose title or message contains titulo, then clicks the item at
     * position i of its list.
     */
    private static void elegir(String titulo, int i) throws Exception {
        shadowOf(ver(titulo)).clickOnItem(i);
    }

    /**
     * valores is pasted into the INSERT as raw tuples in column order; "(1, 1, 1, 1, '1', 'A')"
     * adds one informant with codigo '1' to assignment 1.
     */
    private static void informantes(String valores) {
        EntidadId.conn.execSQL("INSERT INTO enc_informante (id_asignacion, correlativo, id_nivel, id_upm, codigo, descripcion) VALUES " + valores);
    }

    @Test
    public void listaFiltradaToqueAcercaDeYSalida() throws Exception {
        // Search narrows the two assignments to one, a tap on it opens InformanteActivity with its
        // ids, the about dialog shows login and serie, and two back presses are needed to finish.
        MainActivity m = main();
        ListView l = m.findViewById(R.id.list_view);
        assertEquals(2, l.getAdapter().getCount());
        // searchView is private, so it is read by reflection; renaming that field breaks this
        // test.
        Field f = MainActivity.class.getDeclaredField("searchView");
        f.setAccessible(true);
        ((SearchView) f.get(m)).setQuery("fátima", false);
        // The filter runs asynchronously, so the count is polled instead of read right away.
        esperar(() -> l.getAdapter().getCount() == 1);
        fila(m, 0).performClick();
        Intent i = abierta(m);
        assertEquals(InformanteActivity.class.getName(), i.getComponent().getClassName());
        Bundle b = i.getExtras();
        assertEquals(2, b.getInt("IdUpm"));
        assertEquals(2, b.getInt("IdAsignacion"));
        assertEquals(1, b.getInt("IdNivel"));
        assertArrayEquals(new int[]{0, 0}, b.getIntArray("IdPadre"));
        menu(m, R.id.action_about);
        ver("SICE;enc1;serie-1");
        // The first back press only shows the warning toast and keeps the activity; the second one
        // finishes it.
        m.onBackPressed();
        assertEquals("Presione de nuevo para salir!", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void descargaAsignacionConAvisoYBoleta() throws Exception {
        // The table is emptied first so that a count of 2 can only come from the new download,
        // which starts after the observations warning is accepted.
        MainActivity m = main();
        EntidadId.conn.delete("ope_asignacion", null, null);
        menu(m, R.id.action_asignacion);
        aceptar(ver("Tiene observaciones en sus boletas"));
        esperar(() -> cuenta("ope_asignacion") == 2);
        // The questions action has to refill enc_flujo; the loop waits until flow 1 holds the
        // expected stored value again.
        EntidadId.conn.delete("enc_flujo", null, null);
        menu(m, R.id.action_preguntas);
        esperar(() -> "P03|2|==".equals(DatabaseUtils.stringForQuery(EntidadId.conn, "SELECT max(rpn) FROM enc_flujo WHERE id_flujo = 1", null)));
    }

    @Test
    public void copiaConsolidaRestauraYCierraSesion() throws Exception {
        MainActivity m = main();
        informantes("(1, 1, 1, 1, '1', 'A')");
        // Taken before the backup so copia only accepts a file written by this test, since other
        // tests leave files in the same folder.
        long t = System.currentTimeMillis();
        menu(m, R.id.action_backup);
        ver("La copia de seguridad se guardó correctamente");
        assertTrue(copia("enc1_.*", t));
        menu(m, R.id.action_upload);
        aceptar(ver("¿Consolidar?"));
        // La boleta consolidada vuelve del servidor al restaurar
        EntidadId.conn.delete("enc_informante", null, null);
        menu(m, R.id.action_restaurar_datos);
        // Three passes of the restore dialog: a wrong code shows an error, the negative button
        // with the right code opens nothing new, and the positive button with the right code
        // restores.
        pulsar(ver("RESTAURAR DATOS"), SI, "1111");
        ver("Código incorrecto");
        menu(m, R.id.action_restaurar_datos);
        AlertDialog d = ver("RESTAURAR DATOS");
        pulsar(d, DialogInterface.BUTTON_NEGATIVE, "4321");
        // The same dialog still being the latest proves the negative button did not open a new
        // dialog or start a restore.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        menu(m, R.id.action_restaurar_datos);
        pulsar(ver("RESTAURAR DATOS"), SI, "4321");
        esperar(() -> cuenta("enc_informante") == 1);
        menu(m, R.id.action_cerrar);
        pulsar(ver("CERRAR SESIÓN"), SI, "mala");
        ver("Contraseña incorrecta");
        menu(m, R.id.action_cerrar);
        pulsar(ver("CERRAR SESIÓN"), SI, "enc123");
        // Closing the session with the right password finishes the activity and clears the stored
        // login.
        esperar(m::isFinishing);
        assertNull(Usuario.getLogin());
    }

    @Test
    public void verificaEstablecimientoPorCodigoYPorQr() throws Exception {
        MainActivity m = main();
        menu(m, R.id.action_verificar_establecimiento);
        // Item 1 of the method list is manual entry of the code and item 0 is the QR reader.
        elegir("Elija el método", 1);
        pulsar(ver("INGRESE"), SI, "901");
        // The test expects "901" to be rejected and "90-1" to be accepted and stored.
        ver("Codigo inválido");
        menu(m, R.id.action_verificar_establecimiento);
        elegir("Elija el método", 1);
        pulsar(ver("INGRESE"), SI, "90-1");
        ver("Se registró la ubicación del establecimiento");
        menu(m, R.id.action_verificar_establecimiento);
        elegir("Elija el método", 0);
        QrCaptureActivity c = qr(m);
        // Going back from the reader ends it without a reading, and MainActivity answers with the
        // not-detected toast.
        c.onBackPressed();
        devolver(m, c);
        assertEquals(m.getString(R.string.action_qr_no_se_detecto), ShadowToast.getTextOfLatestToast());
        // La camara entrega la lectura al detector
        menu(m, R.id.action_verificar_establecimiento);
        elegir("Elija el método", 0);
        c = qr(m);
        // Both rawValue and displayValue carry the same text, so the reading gives the same result
        // whichever field is used.
        Barcode b = new Barcode();
        b.rawValue = b.displayValue = "IPC-ALQ;90;4";
        SparseArray<Barcode> leidos = new SparseArray<>();
        leidos.put(0, b);
        c.receiveDetections(new Detector.Detections<>(leidos, new Frame.Metadata(), true));
        devolver(m, c);
        ver("Se registró la ubicación del establecimiento");
    }

    /**
     * peek leaves the request in the queue so devolver can take it later with getNext; the test
     * expects request code 9001 for the reader.
     */
    private static QrCaptureActivity qr(MainActivity m) {
        ShadowActivity.IntentForResult qr = shadowOf(m).peekNextStartedActivityForResult();
        assertEquals(9001, qr.requestCode);
        return abrir(QrCaptureActivity.class, qr.intent);
    }

    // Entrega a MainActivity el resultado con que termino la lectura
    private static void devolver(MainActivity m, QrCaptureActivity c) {
        assertTrue(c.isFinishing());
        // getNext consumes the same request that qr peeked, pairing the reader's result code and
        // intent with that request.
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    @Test
    public void cartografiaDescargaSoloLasQueFaltan() throws Exception {
        // UPM001.pdf already exists holding "x" and UPM002.pdf is removed, so only the missing
        // file is fetched: the message counts 1 of 1 and the kept file is untouched.
        MainActivity m = main();
        File uno = new File(Parametros.DIR_CARTOGRAFIA, "UPM001.pdf"), dos = new File(Parametros.DIR_CARTOGRAFIA, "UPM002.pdf");
        uno.getParentFile().mkdirs();
        Files.write(uno.toPath(), "x".getBytes());
        dos.delete();
        menu(m, R.id.action_cartografia);
        elegir("CARTODROID", 0);
        ver("Se descargaron 1 de 1");
        assertEquals("x", new String(Files.readAllBytes(uno.toPath())));
        assertTrue(new String(Files.readAllBytes(dos.toPath())).startsWith("%PDF"));
        // A second run with both files present downloads nothing and reports that the files are up
        // to date.
        menu(m, R.id.action_cartografia);
        elegir("CARTODROID", 0);
        ver("Sus archivos están al día");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void observacionesYAjustes() throws Exception {
        // Configuracion guarda las preferencias en un campo estatico; cada prueba trae una aplicacion nueva
        Parametros.refreshLetterSize();
        MainActivity m = main();
        // sameAs compares pixels, which needs the NATIVE graphics mode; the icon must match the
        // badge drawn with "2" and differ from the one with "0".
        BitmapDrawable icono = (BitmapDrawable) ((ActionMenuItemView) m.findViewById(R.id.action_observacion)).getItemData().getIcon();
        assertTrue(icono.getBitmap().sameAs(m.writeOnDrawable(R.drawable.war2, "2").getBitmap()));
        assertFalse(icono.getBitmap().sameAs(m.writeOnDrawable(R.drawable.war2, "0").getBitmap()));
        menu(m, R.id.action_observacion);
        assertEquals(2, ((ListView) abrir(ObservacionActivity.class, abierta(m)).findViewById(R.id.list_view)).getAdapter().getCount());
        menu(m, R.id.action_ajustes);
        ConfiguracionActivity c = abrir(ConfiguracionActivity.class, abierta(m));
        // Read before the change so the new letter size can be compared against it.
        float letra = Parametros.FONT_PREG;
        // Row 1 of the settings list is letter size, stored at configuration index 1; row 0 is
        // navigation buttons, stored at index 0.
        fila(c, 1).performClick();
        elegir("Tamaño de letra", 2);
        assertEquals(2, Configuracion.getDatoConfiguracion(1));
        assertTrue(Parametros.FONT_PREG > letra);
        fila(c, 0).performClick();
        elegir("Botones de navegación", 0);
        assertEquals(0, Configuracion.getDatoConfiguracion(0));
        // Un desliz no es un toque: no abre la eleccion
        deslizar(fila(c, 0), -200);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void viviendasSeReordenan() throws Exception {
        // Three dwellings with codes 1, 2 and 3 are seeded, then the screens are walked: long
        // press opens the dwelling list, and a tap opens UsuarioActivity for a result.
        MainActivity m = main();
        informantes("(1, 1, 1, 1, '1', 'A'), (1, 2, 1, 1, '2', 'B'), (1, 3, 1, 1, '3', 'C')");
        fila(m, 0).performLongClick();
        ListadoViviendasActivity lv = abrir(ListadoViviendasActivity.class, abierta(m));
        fila(lv, 0).performClick();
        ShadowActivity.IntentForResult r = shadowOf(lv).getNextStartedActivityForResult();
        UsuarioActivity u = abrir(UsuarioActivity.class, r.intent);
        fila(u, 0).performClick();
        // Row 0 is answered with the negative button and row 2 with the positive one; after
        // confirming, the test expects the order 2, 3, 1.
        pulsar(ver("¿Qué desea hacer?"), DialogInterface.BUTTON_NEGATIVE, null);
        fila(u, 2).performClick();
        pulsar(ver("¿Qué desea hacer?"), SI, null);
        ((ViewGroup) u.findViewById(R.id.list_view).getParent()).getChildAt(1).performClick();
        aceptar(ver("Se terminó de reordenar 3 viviendas"));
        ArrayList<String> orden = new ArrayList<>();
        for (Map<String, Object> v : Usuario.getUsuariosLV(1)) orden.add((String) v.get("codigo"));
        assertEquals(Arrays.asList("2", "3", "1"), orden);
        assertTrue(u.isFinishing());
    }
}
