/*
 * Shows the start screen, checks permissions, and then either calls irPrincipal after a two-second
 * timer when a login is stored, or asks for a user name and password in a dialog. The typed user
 * name picks the path. Ordinary names go to an Autenticar task. A few reserved names download
 * data, rebind the device, restore a chosen backup file or zip the database. Before a background
 * task starts, successMethod or errorMethod is set to a string matching a method of this class,
 * such as success or autenticarMessage. userInput and passInput stay in fields so success and
 * success_bak can authenticate again once the data has arrived.
 */
package bo.gob.ine.sice.eh2016;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.entidades.DataBase;
import bo.gob.ine.sice.eh2016.entidades.Flujo;
import bo.gob.ine.sice.eh2016.entidades.Pregunta;
import bo.gob.ine.sice.eh2016.entidades.Regla;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;
import bo.gob.ine.sice.eh2016.herramientas.Movil;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends ActionBarActivityProcess {

    /**
     * Delay in milliseconds (two seconds) before a stored login moves on through irPrincipal.
     */
    private static final long SPLASH_SCREEN_DELAY = 2000;

    /**
     * Assigned only when a stored login exists and stays null otherwise, which is why onDestroy
     * checks it before cancelling.
     */
    private Timer timer;

    /**
     * Credentials typed in the dialog, kept after it closes so success and success_bak can reuse
     * them once server data is loaded. Both are reset to empty each time the dialog opens.
     */
    private String userInput;
    private String passInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        getSupportActionBar().hide();

        TextView txtSiceNombre = (TextView) findViewById(R.id.txt_sice_nombre_completo);
        // Parametros.VERSION fills the placeholder in the sice_nombre_completo string resource.
        String sSice_nombre_completo = String.format(getString(R.string.sice_nombre_completo), Parametros.VERSION);
        txtSiceNombre.setText(sSice_nombre_completo);

        // Initialisation runs at once only if the permissions are already held; otherwise it waits
        // for onRequestPermissionsResult.
        if (checkPermission()) {

            inicializa();
        } else {
            requestPermissions();
        }

    }

    public void inicializa() {

        String login = Usuario.getLogin();

        // A null login means no user is stored on the device, so credentials must be asked for.
        if (login == null) {

            autenticarMessage();
        } else {

            // The task runs on the Timer's own background thread after the delay, not on the UI
            // thread.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {

                    irPrincipal();

                    finish();
                }
            };

            timer = new Timer();
            timer.schedule(task, SPLASH_SCREEN_DELAY);
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash screen drops the pending start of the main screen
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 1 is handled and results for any other code are ignored. An empty
            // grantResults array also leads to the no-permission message.
            case 1:
                if (grantResults.length > 0 && checkPermission()) {
                    inicializa();
                } else {
                    // The first argument "finish" matches the activity's finish method, the same
                    // convention used for the other message calls here.
                    informationMessage("finish", "Sin permisos!", Html.fromHtml("Dirijase al Administrador de aplicaciones para otorgarle los permisos a la aplicación"));
                }
                break;
        }
    }

    public void autenticarMessage() {

        userInput = "";
        passInput = "";

        final EditText user = new EditText(this);
        final EditText pass = new EditText(this);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.titlebar, null);

        alertDialog.setCustomTitle(view);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        user.setHint("Usuario");
        user.setSingleLine();

        linearLayout.addView(user);

        pass.setHint("Contraseña");
        pass.setSingleLine();

        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());

        linearLayout.addView(pass);

        alertDialog.setView(linearLayout);

        // Because the dialog can't be cancelled, it closes only through Aceptar or through
        // Cancelar, and Cancelar finishes the activity.
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user name is trimmed, but the password is kept exactly as typed, spaces
                // included.
                userInput = user.getText().toString().trim();
                passInput = pass.getText().toString();

                // Some user names trigger maintenance actions instead of a normal login; those on the
                // device's data or binding take the password of the support user "ine"
                if (userInput.matches("restore447|rescue447|backup447") && !Usuario.verifyPass("ine", passInput)) {
                    errorMessage("autenticarMessage", "Error!", Html.fromHtml("Contraseña incorrecta"));
                    return;
                }
                // Reserved names must match exactly and are case-sensitive. Any other text,
                // including an empty name, reaches the default branch.
                switch (userInput) {
                    case "ine":
                        try {

                            startThree();

                            successMethod = "success";

                            // The series sent to the server is "Nox_" plus the stored login on the
                            // Nox emulator, and the Bluetooth MAC otherwise. The default branch
                            // below sends only "Nox_" on the emulator.
                            String serie = Movil.esEmuladorNox() ? "Nox_" + Usuario.getLogin() : Movil.getMacBluetooth();

                            URL url = new URL("http://app-server.example/sice_ipcalq/index.php/c_export?serie=" + serie);

                            new DownloadFile().execute(url);
                        } catch (MalformedURLException e) {
                            errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
                        }
                        break;
                    case "restore447": {
                        //RESCATAR BACKUP
                        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        fileIntent.setType("file/*");
                        startActivityForResult(fileIntent, 1);
                    }
                    break;
                    case "rescue447":
                        try {

                            startThree();
                            
                            // After the rebind the login dialog is shown again, instead of running
                            // success.
                            successMethod = "autenticarMessage";

                            String serie = Movil.esEmuladorNox() ? "Nox_" + Usuario.getLogin() : Movil.getMacBluetooth();

                            URL url = new URL("http://app-server.example/sice_ipcalq/index.php/c_export/rescue447?serie=" + serie);

                            new CambiaMac().execute(url);
                        } catch (MalformedURLException e) {
                            errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
                        }
                        break;
                    case "backup447":
                        // backup returns null when the zip could not be made, and that choice
                        // picks the error message.
                        String file = backup();
                        if (file == null) {
                            errorMessage(null, "Error!", Html.fromHtml("No se pudo generar la copia de seguridad."));
                        } else {
                            exitoMessage(null, "INE", Html.fromHtml("La copia de seguridad se guardó correctamente en:\n" + Parametros.DIR_BAK));
                        }
                        break;
                    default:
                        startThree();
                        errorMethod = "autenticarMessage";
                        // Autenticar receives three strings in this order: user, password, device
                        // series.
                        new Autenticar().execute(userInput, passInput, Movil.esEmuladorNox() ? "Nox_" : Movil.getMacBluetooth());

                        break;
                }
            }
        });

        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Builds HTML with one bold label per line, separated by br tags, and Html.fromHtml turns the
     * tags into styled text. The View parameter lets a layout use this method as an onClick
     * handler.
     */
    public void showDeviceInformation(View v) {

        StringBuilder strDeviceInformation = new StringBuilder();
        strDeviceInformation.append("<b>VERSIÓN APP:</b> " + Parametros.VERSION).append("<br>");
        strDeviceInformation.append("<b>ApiVersion:</b> " + Movil.getApiVersion()).append("<br>");
        strDeviceInformation.append("<b>Brand:</b> " + Movil.getBrand()).append("<br>");
        strDeviceInformation.append("<b>Model:</b> " + Movil.getModel()).append("<br>");
        strDeviceInformation.append("<b>Hardware:</b> " + Movil.getHardware()).append("<br>");
        strDeviceInformation.append("<b>RamMemory:</b> " + Movil.getRamMemory()).append("<br>");
        strDeviceInformation.append("<b>TotalInternalMemorySize1:</b> " + Movil.getTotalInternalMemorySize()).append("<br>");
        strDeviceInformation.append("<b>TotalInternalMemorySize2:</b> " + Movil.getFreeInternalMemorySize()).append("<br>");
        strDeviceInformation.append("<b>MacBluetooth:</b> " + Movil.getMacBluetooth()).append("<br>");
        strDeviceInformation.append("<b>getImei:</b> " + Movil.getImei()).append("<br>");


        informationMessage(null, Parametros.SIGLA_PROYECTO.toUpperCase(), Html.fromHtml(strDeviceInformation.toString()));
    }

    public void download() {

        // buttonPressed holds the caption of the button chosen in an earlier dialog. Any answer
        // other than "Aceptar" closes the activity.
        if (buttonPressed.equals("Aceptar")) {

            try {

                startThree();
                successMethod = "success";

                String serie = Movil.esEmuladorNox() ? "Nox_" : Movil.getMacBluetooth();

                // Unlike the "ine" login path, this request also sends the app version, and on the
                // emulator it sends only "Nox_" as the series.
                URL url = new URL("http://app-server.example/sice_ipcalq/index.php/c_export?serie=" + serie + "&VERSION=" + Parametros.VERSION);

                new DownloadFile().execute(url);
            } catch (MalformedURLException e) {
                errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
            }
        } else {
            finish();
        }
    }

    /**
     * Refreshes the rules of Flujo, Pregunta and Regla from the loaded data, then authenticates
     * again with the saved input. Only "Ok" proceeds; any other result means the local data
     * doesn't know this user and is reported as an outdated base.
     */
    public void success() {
        
        new Flujo().updateRegla();
        new Pregunta().updateRegla();
        new Regla().updateRegla();

        if (Usuario.autenticar(userInput, passInput).equals("Ok")) {

            irPrincipal();

            finish();
        } else {
            errorMessage("finish", "Error!", Html.fromHtml("Base desactualizada"));
        }
    }

    public void error() {
        finish();
    }

    public void ir_principal(View view) {

        // Cancelling the timer stops the scheduled task, so irPrincipal isn't called a second time
        // from the timer, and purge drops it from the queue.
        timer.cancel();
        timer.purge();

        irPrincipal();

        finish();
    }

    /////////////////////
    ///// FILE BACKUP
    /////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the file picker started by the restore447 login.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            // Only files whose URI string contains the project acronym are accepted.
            if (!data.getDataString().contains(Parametros.SIGLA_PROYECTO)) {

                errorMessage("finish", "Error!", Html.fromHtml("Archivo denegado."));
                return;
            }

            // After a restore the login dialog shows again; on error the activity closes.
            successMethod = "autenticarMessage";
            errorMethod = "finish";

            new RestoreBackup().execute(data);
        } else {
            errorMessage("finish", "Error!", Html.fromHtml("Archivo denegado."));
        }

    }

    public void click_download_apk(View view) {
        // "action_apk" matches the name of the method below that downloads the APK.
        decisionMessage("action_apk", null, "ACTUALIZAR", Html.fromHtml("¿Desea actualizar la aplicación?"));
    }

    /**
     * Same sequence as success, but the user is checked by password alone through autenticar_bak.
     */
    public void success_bak() {

        new Flujo().updateRegla();
        new Pregunta().updateRegla();
        new Regla().updateRegla();

        if (Usuario.autenticar_bak(passInput).equals("Ok")) {

            irPrincipal();

            finish();
        } else {
            errorMessage("finish", "Error!", Html.fromHtml("Base desactualizada"));
        }
    }

    public void action_apk() {
        // Any exception, not only a malformed URL, shows the error and closes the activity.
        try {

            startThree();

            URL url = new URL("http://app-server.example/sice_ipcalq/apk/ipcalq.apk");
            new DownloadApk().execute(url);

        } catch (Exception e) {
            errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
        }
    }

    private String backup() {

        // The name is the current time as eight date digits, an underscore and four hour-minute
        // digits, then ".zip". Two backups made in the same minute get the same name.
        // Locale.ENGLISH keeps the name independent of the device locale.
        Format formatter = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH);
        String fecha = formatter.format(new Date()) + ".zip";

        String dir_origen = DataBase.getFilePathDB();

        // Zips the database file into Parametros.DIR_BAK and returns zippea's result unchanged;
        // the caller treats null as failure.
        return Movil.zippea(Parametros.DIR_BAK, dir_origen, fecha, "");
    }
}
