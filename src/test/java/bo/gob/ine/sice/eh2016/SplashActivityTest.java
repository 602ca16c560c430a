/*
 * Tests the entry screen SplashActivity: timed and manual passage to MainActivity, login with
 * wrong and right passwords, the maintenance logins, device information and app update. Logins go
 * through the dialog found by ingreso, whose two text fields ingresar fills before accepting. The
 * maintenance logins work on the shared local database and backup folder, and copia checks for new
 * backups by name pattern and modification time. Results are read from started intents, counts of
 * rows and the text of the latest dialog.
 */
package bo.gob.ine.sice.eh2016;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import bo.gob.ine.sice.eh2016.entidades.DataBase;
import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

public class SplashActivityTest extends PruebaBase {

    private static SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    // Boton del layout: 0 informacion del dispositivo, 2 ingresar, 3 actualizar
    private static void tocar(Activity a, int i) {
        ((ViewGroup) a.findViewById(R.id.txt_sice_nombre_completo).getParent()).getChildAt(i).performClick();
    }

    /** Espera el dialogo de ingreso y devuelve el contenedor de sus campos. */
    private static ViewGroup ingreso() throws Exception {
        // A one-element array lets the lambda hand back the first EditText it finds.
        EditText[] e = new EditText[1];
        esperar(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (e[0] = buscar(d.getWindow().getDecorView(), EditText.class)) != null;
        });
        // The parent of the first field holds both fields, and ingresar expects login at child 0
        // and password at child 1.
        return (ViewGroup) e[0].getParent();
    }

    private static void ingresar(String login, String pass) throws Exception {
        ViewGroup g = ingreso();
        ((EditText) g.getChildAt(0)).setText(login);
        ((EditText) g.getChildAt(1)).setText(pass);
        aceptar(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Hay en DIR_BAK una copia de nombre nombre hecha desde el instante dado (el directorio es de todas las pruebas). */
    static boolean copia(String nombre, long desde) {
        // The one-second slack covers timestamps truncated to whole seconds: with desde at 10 400
        // ms, a file written at 10 600 ms and stored as 10 000 ms still passes, since 10 000 ≥ 9
        // 400. listFiles gives null if the folder does not exist.
        return Arrays.stream(new File(Parametros.DIR_BAK).listFiles()).anyMatch(f -> f.getName().matches(nombre) && f.lastModified() >= desde - 1000);
    }

    @Test
    public void conSesionPasaAPrincipalTrasLaEsperaOConElBoton() throws Exception {
        sesion("enc1", "enc123");
        SplashActivity s = splash();
        // Right after setup nothing has started; MainActivity opens only after the wait, and the
        // button at position 2 opens it at once.
        assertNull(shadowOf(s).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), abierta(s).getComponent().getClassName());
        assertTrue(s.isFinishing());
        s = splash();
        tocar(s, 2);
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ingresoRechazaContrasenaErradaYConLaBuenaDescargaYAbrePrincipal() throws Exception {
        // A wrong password shows an error; the right one asks to download, then opens MainActivity
        // with the user logged in and 2 assignments.
        SplashActivity s = splash();
        ingresar("enc1", "mala");
        aceptar(ver("Contraseña incorrecta"));
        ingresar("enc1", "enc123");
        aceptar(ver("¿Desea descargar la información?"));
        assertEquals(MainActivity.class.getName(), abierta(s).getComponent().getClassName());
        assertEquals("enc1", Usuario.getLogin());
        assertEquals(2, cuenta("ope_asignacion"));
    }

    @Test
    public void ingresosDeMantenimiento() throws Exception {
        sesion("enc1", "enc123");
        // Closing the session keeps the downloaded data but clears the login, so each maintenance
        // login below starts from the login dialog.
        Usuario.cerrarSesion();
        // backup447: copia de la base en DIR_BAK, con la contrasenia del usuario de soporte
        long t = System.currentTimeMillis();
        splash();
        ingresar("backup447", "");
        aceptar(ver("Contraseña incorrecta"));
        // A wrong password must leave no backup named with the date-and-time pattern.
        assertFalse(copia("\\d{8}_\\d{4}\\.zip", t));
        ingresar("backup447", "ine447");
        ver("La copia de seguridad se guardó correctamente");
        assertTrue(copia("\\d{8}_\\d{4}\\.zip", t));
        // restore447: restaura una copia de la app elegida con el selector de archivos
        EntidadId.conn.execSQL("INSERT INTO enc_informante (id_asignacion, correlativo, id_nivel, id_upm, codigo) VALUES (1, 1, 1, 1, '1')");
        // A zip of informant (1, 1) is made before its row is deleted, so the count going back to
        // 1 can only come from the restore.
        String zip = DataBase.backupActivos(new IdInformante(1, 1));
        EntidadId.conn.delete("enc_informante", null, null);
        SplashActivity s = splash();
        ingresar("restore447", "ine447");
        Intent selector = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, selector.getAction());
        // Simulates the file picker returning the zip's file URI with RESULT_OK.
        shadowOf(s).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(zip))));
        esperar(() -> cuenta("enc_informante") == 1);
        // rescue447: libera la serie del dispositivo en el servidor y vuelve a pedir el ingreso
        String otra = HOST + "c_export/autenticar?login=enc1&password=enc123&serie=otra";
        // Before the rescue the server refuses enc1 from another serie, and after it accepts it,
        // showing the device's serie was released.
        assertNotEquals("Ok", leer(otra));
        ingresar("rescue447", "ine447");
        // Waiting for the login dialog again shows that the rescue asks for login once more.
        ingreso();
        assertEquals("Ok", leer(otra));
        // ine: descarga los datos del usuario de la serie del dispositivo
        serie("otra");
        EntidadId.conn.delete("ope_asignacion", null, null);
        ingresar("ine", "ine447");
        esperar(() -> cuenta("ope_asignacion") == 2);
        // Intents are taken one by one until MainActivity appears, because other started intents
        // can be queued in front of it.
        esperar(() -> {
            Intent i = shadowOf(s).getNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    @Test
    public void informacionDelDispositivoYActualizacion() throws Exception {
        SplashActivity s = splash();
        tocar(s, 0);
        ver("serie-1");
        tocar(s, 3);
        aceptar(ver("¿Desea actualizar la aplicación?"));
        Intent i = abierta(s);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue(new String(Files.readAllBytes(new File(i.getData().getPath()).toPath())).startsWith("PK"));
    }
}
