/*
 * Holds the app-wide constants and tunable values: server endpoints built from one host and
 * project acronym, external-storage folders, the characters blocked in text fields, the runtime
 * permission list and the scaled font sizes. The font sizes are mutable statics. When the class
 * loads, the static block reads the screen density and calls refreshLetterSize. That method reads
 * the letter-size option from the project's shared preferences and scales every base size by the
 * device's shorter screen side. Views read FONT_* when they are built, as Abierta does with
 * FONT_RESP, so refreshLetterSize must run again for a changed setting to reach newly built views.
 */
package bo.gob.ine.sice.eh2016.herramientas;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import bo.gob.ine.sice.eh2016.MyApplication;
import bo.gob.ine.sice.eh2016.entidades.Configuracion;

public class Parametros {

    // --- PARAMETROS DEL SERVIDOR ---
    public static final String FTP_SERVER = "203.0.113.10";
    public static final String HOST = "encuestas.example";
    /**
     * Every URL, every folder name and the preferences file read by refreshLetterSize derive from
     * this acronym, so changing it moves all of them together.
     */
    public static final String SIGLA_PROYECTO = "ipcalq";
    public static final String SIGLA_SERVICE = "sice_" + SIGLA_PROYECTO;
    /**
     * Each endpoint joins HOST and SIGLA_SERVICE. Those ending in "serie=" or "?" end in an open
     * query string, so a value must be appended to form a full request, while the upload and apk
     * addresses are complete as they stand.
     */
    public static final String URL = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export?serie=";
    public static final String URL_AUTENTICAR = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/autenticar?";
    public static final String URL_CONSOLIDA_CARTODROID = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/consolida_cartografia?";
    public static final String URL_ASIGNACION = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/asignacion?serie=";
    public static final String URL_BOLETA = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/boleta?serie=";
    public static final String URL_CERRAR_SESION = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/cerrar_sesion2?";
    public static final String URL_GEOPOSICIONA = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/geoposiciona?";
    public static final String URL_OBSERVACION = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/observacion?serie=";
    public static final String URL_RESCUE_447 = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/rescue447?";
    public static final String URL_RESTAURAR = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/restaurar?serie=";
    public static final String URL_UPLOAD_SICE = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_sqlite/zip";
    public static final String URL_UPLOAD_CARTODROID = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_sqlite/zip_carto";
    public static final String URL_VERIFICA = "http://" + HOST + "/" + SIGLA_SERVICE + "/index.php/c_export/verifica?";
    public static final String URL_APK = "http://" + HOST + "/" + SIGLA_SERVICE +"/apk/" + SIGLA_PROYECTO + ".apk";

    // Caracteres que no se permiten en los campos de texto
    public static final String BLOCK_CHARACTER_SET = "~^|$'´¨[]{}°%&*!";

    // --- PARAMETROS GENERALES ---
    public static final String DIR_TEMP = Environment.getExternalStorageDirectory().toString() + "/INE/" + SIGLA_PROYECTO.toUpperCase() + "/temp/";
    /**
     * Like DIR_TEMP, each folder sits under INE plus the upper-cased acronym on external storage,
     * and its path is resolved once, when the class loads.
     */
    public static final String DIR_BAK = Environment.getExternalStorageDirectory().toString() + "/INE/" + SIGLA_PROYECTO.toUpperCase() + "/bak/";
    public static final String DIR_FOTO = Environment.getExternalStorageDirectory().toString() + "/INE/" + SIGLA_PROYECTO.toUpperCase() + "/foto/";
    public static final String DIR_CARTOGRAFIA = Environment.getExternalStorageDirectory().toString() + "/INE/" + SIGLA_PROYECTO.toUpperCase() + "/cartografia/";
    public static final String VERSION = "1.23";
    public static boolean FORZAR_ACTIVACION_GPS = true;

    // --- CODIGO BARRA ---
    public static final int RC_BARCODE_CAPTURE = 9001;

    // --- TAMANIO LETRAS ---
    public static float DENSITY = 1.0f;
    /**
     * Offset in points added to every base size. refreshLetterSize sets it to -2, 0 or 2, and it
     * starts at 0.
     */
    public static float EXTRA_LETTER_SIZE = 0.0f;

    /**
     * Base sizes before scaling. They are not read anywhere else in this class, so changing one
     * only takes effect on the next refreshLetterSize call.
     */
    public static float FONT_LIST_BIG_BASE = 14.5f;
    public static float FONT_LIST_SMALL_BASE = 12.5f;
    public static float FONT_PREG_BASE = 16.0f;
    public static float FONT_RESP_BASE = 14.0f;
    public static float FONT_OBS_BASE = 14.0f;
    public static float FONT_AYUD_BASE = 13.0f;

    /**
     * These scaled sizes stay 0 until the static block has run refreshLetterSize, and they are
     * overwritten on each later call.
     */
    public static float FONT_LIST_BIG;
    public static float FONT_LIST_SMALL;
    public static float FONT_PREG;
    public static float FONT_RESP;
    public static float FONT_OBS;
    public static float FONT_AYUD;

    static {

        // DENSITY must be set before refreshLetterSize, because the scale formula divides by it.
        // This block also needs MyApplication's context to exist when Parametros is first touched.
        DENSITY = MyApplication.getContext().getResources().getDisplayMetrics().density;
        refreshLetterSize();
    }

    // Recalcula los tamanios de letra segun la configuracion y el lado menor de la pantalla
    public static void refreshLetterSize() {

        // Preferences are reloaded on every call, so a letter-size option changed since the last
        // call is picked up.
        Configuracion.inicializa(MyApplication.getContext().getSharedPreferences(Parametros.SIGLA_PROYECTO + ".xml", Context.MODE_PRIVATE));

        // Option 1 selects the letter size. A value other than 0, 1 or 2 leaves the previous
        // offset in place.
        switch (Configuracion.getDatoConfiguracion(1)) {

            case 0:
                EXTRA_LETTER_SIZE = -2f;
                break;

            case 1:
                EXTRA_LETTER_SIZE = 0f;
                break;

            case 2:
                EXTRA_LETTER_SIZE = 2f;
                break;
        }

        WindowManager wm = (WindowManager) MyApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenMinimumWidth;
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Using the shorter side keeps the sizes the same in portrait and landscape.
        if (width > height)
            screenMinimumWidth = height;
        else
            screenMinimumWidth = width;

        // Each size is (base + offset) × sqrt(shorter side in px / 300 / density). For example, a
        // shorter side of 720 px at density 2.0 gives 720/300/2 = 1.2 and sqrt ≈ 1.095. FONT_PREG
        // with offset 0 is then 16 × 1.095 ≈ 17.5, and with offset 2 it is 18 × 1.095 ≈ 19.7.
        FONT_LIST_BIG = (float)((FONT_LIST_BIG_BASE + EXTRA_LETTER_SIZE) * Math.pow(screenMinimumWidth/300.0f/DENSITY, 0.50));
        FONT_LIST_SMALL = (float)((FONT_LIST_SMALL_BASE + EXTRA_LETTER_SIZE) * Math.pow(screenMinimumWidth/300.0f/DENSITY, 0.50));

        FONT_PREG = (float)((FONT_PREG_BASE + EXTRA_LETTER_SIZE) * Math.pow(screenMinimumWidth/300.0f/DENSITY, 0.50));
        FONT_RESP = (float)((FONT_RESP_BASE + EXTRA_LETTER_SIZE) * Math.pow(screenMinimumWidth/300.0f/DENSITY, 0.50));
        FONT_OBS = (float)((FONT_OBS_BASE + EXTRA_LETTER_SIZE) * Math.pow(screenMinimumWidth/300.0f/DENSITY, 0.50));
        FONT_AYUD = (float)((FONT_AYUD_BASE + EXTRA_LETTER_SIZE) * Math.pow(screenMinimumWidth/300.0f/DENSITY, 0.50));
    }


    /**
     * Permisos solicitados en tiempo de ejecución
     */
    public static final String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

}
