/*
 * Base activity layer that adds permission checks, a blocking wait dialog, navigation to the app
 * screens with Bundle extras, and background tasks that talk to the server. Each Tarea subclass
 * runs proceso off the UI thread and returns "Ok" or an error text, with any exception turned into
 * its message. onPostExecute then closes the wait dialog and either runs ok(), which by default
 * calls successMethod by reflection, or shows the error and calls errorMethod. The HTTP helpers
 * open connections with fixed timeouts and reduce each server reply to its first line, which the
 * tasks compare with "Ok". Tasks call endThree but not startThree, so showing the wait dialog
 * before execute is up to the caller.
 */
package bo.gob.ine.sice.eh2016.herramientas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import bo.gob.ine.sice.eh2016.ConfiguracionActivity;
import bo.gob.ine.sice.eh2016.ConsistenciaActivity;
import bo.gob.ine.sice.eh2016.EncuestaActivity;
import bo.gob.ine.sice.eh2016.EncuestaInicialActivity;
import bo.gob.ine.sice.eh2016.InformanteActivity;
import bo.gob.ine.sice.eh2016.MainActivity;
import bo.gob.ine.sice.eh2016.ObservacionActivity;
import bo.gob.ine.sice.eh2016.ResumenActivity;
import bo.gob.ine.sice.eh2016.entidades.DataBase;
import bo.gob.ine.sice.eh2016.entidades.IdEncuesta;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Usuario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Permisos, dialogo de espera, navegacion entre pantallas y tareas con el servidor. Las tareas
 * llaman a successMethod cuando el servidor responde "Ok" y, si no, muestran el error y llaman a
 * errorMethod.
 */
public class ActionBarActivityProcess extends ActionBarActivityMessage {
    /**
     * Public method called by the default ok(); null calls nothing. It is read in onPostExecute,
     * so it must be set before the task ends.
     */
    public String successMethod;
    /**
     * Called when the error dialog's Aceptar is pressed; null calls nothing.
     */
    public String errorMethod;
    /**
     * Non-null only while the wait dialog is shown, and also the flag that makes startThree run
     * once.
     */
    private ProgressDialog progreso;

    public boolean checkPermission() {
        // Returns false at the first permission not granted; an empty list gives true.
        for (String permiso : Parametros.permissions) {
            if (ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public void requestPermissions() {
        // Request code 1; the answer arrives in the activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, Parametros.permissions, 1);
    }

    // Muestra la espera y fija la orientacion; una segunda llamada no hace nada
    public void startThree() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progreso == null) {
                    // Locking orientation keeps a rotation from recreating the activity while a
                    // task runs with the dialog open.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    // Indeterminate and not cancelable, so only endThree closes it.
                    progreso = ProgressDialog.show(ActionBarActivityProcess.this, "SICE", "Procesando...", true, false);
                }
            }
        });
    }

    public void endThree() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progreso != null) {
                    progreso.dismiss();
                    progreso = null;
                }
                // Released even when no dialog was open, so endThree without startThree does no
                // harm.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
    }

    /////////////////////
    ///// NAVEGACION
    /////////////////////

    private void ir(Class<?> destino, Bundle bundle) {
        startActivity(new Intent(this, destino).putExtras(bundle));
    }

    public void irPrincipal() {
        ir(MainActivity.class, new Bundle());
    }

    public void irInformante(int idAsignacion, int idUpm, int idNivel, IdInformante idPadre) {
        Bundle bundle = new Bundle();
        bundle.putInt("IdAsignacion", idAsignacion);
        bundle.putInt("IdUpm", idUpm);
        bundle.putInt("IdNivel", idNivel);
        // idPadre must not be null, since toArray is called on it directly.
        bundle.putIntArray("IdPadre", idPadre.toArray());
        ir(InformanteActivity.class, bundle);
    }

    public void irEncuesta(IdEncuesta idEncuesta, int idNivel) {
        Bundle bundle = new Bundle();
        bundle.putIntArray("IdEncuesta", idEncuesta.toArray());
        bundle.putInt("IdNivel", idNivel);
        ir(EncuestaActivity.class, bundle);
    }

    public void irEncuestaInicial(IdInformante informante, int idNivel, IdInformante idPadre) {
        Bundle bundle = new Bundle();
        bundle.putIntArray("IdInformante", informante.toArray());
        bundle.putInt("IdNivel", idNivel);
        bundle.putIntArray("IdPadre", idPadre.toArray());
        ir(EncuestaInicialActivity.class, bundle);
    }

    public void irResumen(IdInformante informante, int nivel) {
        Bundle bundle = new Bundle();
        bundle.putIntArray("IdInformante", informante.toArray());
        ir(ResumenActivity.class, bundle);
    }

    public void irConsistencia(IdInformante informante) {
        Bundle bundle = new Bundle();
        bundle.putIntArray("IdInformante", informante.toArray());
        ir(ConsistenciaActivity.class, bundle);
    }

    public void irObservacion() {
        ir(ObservacionActivity.class, new Bundle());
    }

    public void irConfiguracion() {
        ir(ConfiguracionActivity.class, new Bundle());
    }

    /////////////////////
    ///// HTTP
    /////////////////////

    private static HttpURLConnection conexion(URL url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // 20 s to connect and 120 s per read; a timeout throws, and doInBackground turns it into
        // the error text.
        con.setConnectTimeout(20000);
        con.setReadTimeout(120000);
        return con;
    }

    // Primera linea de la respuesta ("Ok" o el texto del error)
    private static String respuesta(HttpURLConnection con) throws IOException {
        // Codes from 400 up carry their body in the error stream, which can be null when there is
        // no body; for example a bare 404 gives "Error HTTP 404".
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        if (in == null) return "Error HTTP " + con.getResponseCode();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        // Only the first line counts, trimmed, so "Ok" must be the first line of the reply; " Ok
        // \r\n" still equals "Ok".
        String linea = reader.readLine();
        reader.close();
        return linea == null ? "Respuesta vacía" : linea.trim();
    }

    // Guarda la respuesta en destino; si no es 200 devuelve el texto del servidor
    private static String descargar(URL url, String destino) throws IOException {
        HttpURLConnection con = conexion(url);
        // Any code other than 200 returns the server's first line without creating the file.
        if (con.getResponseCode() != 200) return respuesta(con);
        // destino must have a parent directory, which is created if missing.
        new File(destino).getParentFile().mkdirs();
        // volcar closes the network stream; close here closes the file.
        Movil.volcar(con.getInputStream(), new FileOutputStream(destino)).close();
        return "Ok";
    }

    // Descarga un zip de la base y lo copia a la base local
    private static String importar(URL url, String nombre) throws Exception {
        String zip = Parametros.DIR_TEMP + nombre;
        String res = descargar(url, zip);
        // The local copy runs only after a full "Ok" download.
        if (res.equals("Ok")) DataBase.copiarZip(zip, true);
        return res;
    }

    private static String codificar(String valor) throws IOException {
        // Encoding keeps characters such as '&', '=' or spaces in the values from breaking the
        // query string.
        return URLEncoder.encode(valor, "UTF-8");
    }

    // Tarea base: procesa en segundo plano, cierra la espera y responde segun el resultado
    abstract class Tarea<P> extends AsyncTask<P, Void, String> {
        /**
         * Must return exactly "Ok" on success; any other string is shown as HTML in the error
         * dialog.
         */
        abstract String proceso(P[] params) throws Exception;

        void ok() {
            llamarMetodo(successMethod);
        }

        @Override
        protected String doInBackground(P... params) {
            try {
                return proceso(params);
            } catch (Exception e) {
                // Some exceptions have a null message, so toString is used and the result is never
                // null, since onPostExecute calls equals on it.
                return e.getMessage() == null ? e.toString() : e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The wait dialog closes before the next dialog appears so it does not cover it.
            endThree();
            // Exact, case-sensitive match; "OK" or "ok" counts as an error.
            if (result.equals("Ok")) ok();
            else errorMessage(errorMethod, "Error!", Html.fromHtml(result));
        }
    }

    public class DownloadFile extends Tarea<URL> {
        String proceso(URL[] params) throws Exception {
            // Always the same temp name, so each download overwrites the last one.
            return importar(params[0], "descarga.zip");
        }
    }

    // Autenticacion en linea: si es correcta pregunta si se descarga la informacion (download())
    public class Autenticar extends Tarea<String> {
        String proceso(String[] params) throws Exception {
            // params are login, password and serie in that order, each URL-encoded.
            return respuesta(conexion(new URL(Parametros.URL_AUTENTICAR + "login=" + codificar(params[0])
                    + "&password=" + codificar(params[1]) + "&serie=" + codificar(params[2]))));
        }

        void ok() {
            // Both buttons call "download"; that method can tell the answer apart by
            // buttonPressed.
            decisionMessage("download", "download", "INE", Html.fromHtml("Usuario autenticado. ¿Desea descargar la información?"));
        }
    }

    public class CambiaMac extends Tarea<URL> {
        String proceso(URL[] params) throws Exception {
            // Plain GET on the given URL; success depends only on the first reply line.
            return respuesta(conexion(params[0]));
        }
    }

    /**
     * Same request and result handling as CambiaMac under its own class name.
     */
    public class Verifica extends CambiaMac {
    }

    public class GeoPosiciona extends CambiaMac {
        void ok() {
            informationMessage(null, "INFORMACIÓN", Html.fromHtml("Se registró la ubicación del establecimiento."));
        }
    }

    public class CerrarSesion extends CambiaMac {
        void ok() {
            // The session is closed before the activity finishes.
            Usuario.cerrarSesion();
            finish();
        }
    }

    // Restaura una copia de seguridad elegida por el usuario
    public class RestoreBackup extends Tarea<Intent> {
        String proceso(Intent[] params) throws Exception {
            String zip = Parametros.DIR_TEMP + "restaurar.zip";
            new File(Parametros.DIR_TEMP).mkdirs();
            // The Intent's data is the Uri chosen by the user; it is read through the content
            // resolver and copied to a fixed temp file.
            Movil.volcar(getContentResolver().openInputStream(params[0].getData()), new FileOutputStream(zip)).close();
            DataBase.copiarZip(zip, true);
            return "Ok";
        }
    }

    public class DownloadApk extends Tarea<URL> {
        /**
         * Fixed path, overwritten by each download and then opened by ok().
         */
        private final String apk = Parametros.DIR_TEMP + "ipcalq.apk";

        String proceso(URL[] params) throws Exception {
            return descargar(params[0], apk);
        }

        void ok() {
            try {
                // Any failure to start the installer is shown as an error dialog instead of ending
                // the app.
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(new File(apk)), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                errorMessage(null, "Error!", Html.fromHtml(e.toString()));
            }
        }
    }

    // params: nombre o ruta del zip, url y, opcional, el directorio del zip
    public class UploadSice extends Tarea<String> {
        String proceso(String[] params) throws Exception {
            // With a third parameter the path is directory plus name, so the directory must end in
            // a separator; "/x/bak/" plus "a.zip" gives "/x/bak/a.zip".
            File file = new File(params.length > 2 && params[2] != null ? params[2] + params[0] : params[0]);
            // The current time makes the boundary unlikely to appear inside the zip bytes.
            String limite = "----sice" + System.currentTimeMillis();
            HttpURLConnection con = conexion(new URL(params[1]));
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
            OutputStream out = con.getOutputStream();
            // Part header: a single form field named "file", with the file's own name and a zip
            // content type.
            out.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
            // volcar closes the file stream and returns out, so the closing boundary follows the
            // zip bytes: --limite, headers, blank line, zip, CRLF, --limite--.
            Movil.volcar(new FileInputStream(file), out).write(("\r\n--" + limite + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Reading the response code inside respuesta is what completes the request and gets
            // the server's answer.
            return respuesta(con);
        }
    }

    // Descarga los archivos de cartografia (urls separadas por ';') a DIR_CARTOGRAFIA
    public class DownloadExtraFileHttp extends Tarea<String> {
        /**
         * Filled in proceso on the background thread and read in ok() once the task ends.
         */
        private String mensaje;

        String proceso(String[] params) throws Exception {
            String[] urls = params[0].split(";");
            int n = 0;
            for (String url : urls) {
                // The file name is the text after the last '/', so "a/b/zona1.tif" is saved as
                // DIR_CARTOGRAFIA plus "zona1.tif".
                String destino = Parametros.DIR_CARTOGRAFIA + url.substring(url.lastIndexOf('/') + 1);
                try {
                    // Only an "Ok" download is counted; a non-200 reply counts as failed and
                    // writes no file.
                    if (descargar(new URL(url), destino).equals("Ok")) n++;
                } catch (Exception e) {
                    // An exception mid-download removes the partial file and the loop goes on with
                    // the next URL.
                    new File(destino).delete();
                }
            }
            mensaje = "Se descargaron " + n + " de " + urls.length + " archivos en: " + Parametros.DIR_CARTOGRAFIA;
            // Always "Ok", so the count message appears even when every file failed.
            return "Ok";
        }

        void ok() {
            informationMessage(null, "INFORMACIÓN", Html.fromHtml(mensaje));
        }
    }
}
