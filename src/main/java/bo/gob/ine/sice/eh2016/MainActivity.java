/*
 * Drives the main screen of a survey app. It shows the assigned work areas in a searchable list
 * and opens the informant or dwelling screens for a tapped row. Its menu actions download
 * assignments and questionnaires, restore data, back up, upload, update the APK, fetch map files
 * and verify an establishment by QR or by typed code. Most network actions call startThree, set
 * successMethod to a method name of this class such as cargarListado or logout, and start an async
 * task whose URL is built from the user's series or login and Parametros.VERSION. Dialog helpers
 * take as first argument a name that matches a public method here, text typed into a prompt is
 * read back from observation, and id is switched on after a selection dialog. Start-up runs in
 * order: onCreate, the permission check, then inicializa, which binds the list and loads it.
 */
package bo.gob.ine.sice.eh2016;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import bo.gob.ine.sice.eh2016.adaptadores.AdapterEvents;
import bo.gob.ine.sice.eh2016.adaptadores.MainAdapter;
import bo.gob.ine.sice.eh2016.entidades.DataBase;
import bo.gob.ine.sice.eh2016.entidades.Flujo;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Observacion;
import bo.gob.ine.sice.eh2016.entidades.Pregunta;
import bo.gob.ine.sice.eh2016.entidades.Proyecto;
import bo.gob.ine.sice.eh2016.entidades.Regla;
import bo.gob.ine.sice.eh2016.entidades.RolPermiso;
import bo.gob.ine.sice.eh2016.entidades.Upm;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;
import bo.gob.ine.sice.eh2016.herramientas.Movil;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MainAdapter is built with this activity, and AdapterEvents gives it onItemClick and
 * onLongItemClick to call with a row position.
 */
public class MainActivity extends ActionBarActivityProcess implements AdapterEvents
{
    private ListView list;
    /**
     * Full, unfiltered rows from Upm.obtenerListado; the tap handlers unbox each row's id_upm and
     * id_asignacion as int. The search box resets the adapter from this list before filtering.
     */
    private ArrayList<Map<String, Object>> valores = new ArrayList<>();
    private MainAdapter adapter;
    private String proyectoNombre;
    /**
     * Static reference set in onCreate so the GPS TimerTask, which runs off the UI thread, can
     * post its dialog through runOnUiThread.
     */
    public static Activity self;
    /**
     * Time in milliseconds of the last back press. It is static, so it outlives a recreated
     * activity, and it starts at 0, so the first press only shows the toast.
     */
    private static long back_pressed;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        self = this;

        setContentView(R.layout.activity_main);

        Proyecto proyecto = new Proyecto();

        // When the current user's project cannot be opened, a fixed sample title is used instead;
        // both branches pad the title with two spaces to separate it from the logo.
        if (proyecto.abrir(Usuario.getProyecto()))
        {
            proyectoNombre = proyecto.get_nombre();
            getSupportActionBar().setTitle("  " + proyectoNombre);
        }
        else
        {
            proyectoNombre = "EJEMPLO - SICE";
            getSupportActionBar().setTitle("  " + proyectoNombre);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Without permissions the list is not bound here; inicializa runs later from
        // onRequestPermissionsResult.
        if (checkPermission())
        {
            inicializa();
        }
        else
        {
            requestPermissions();
        }
    }

    public void inicializa()
    {
        // Starts GPS only if no provider is already active.
        if (!Movil.isActiveGps())
        {
            Movil.initGPS();
        }

        // When activation is forced, GPS is checked once, 500 ms after start-up, which gives the
        // provider time to come up before the warning appears.
        if (Parametros.FORZAR_ACTIVACION_GPS)
        {
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    if (!Movil.isActiveGps())
                    {
                        // TimerTask.run executes on the Timer's own thread, so the dialog must be
                        // posted to the UI thread.
                        self.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                informationMessage("activaGPS", "Sin GPS", Html.fromHtml("No se detecto ningun proveedor de GPS. Conéctese a una red móvil o active el sensor de GPS."));
                            }
                        });
                    }
                }
            };

            new Timer().schedule(task, 500);
        }

        // list must be assigned before cargarListado, which sets the adapter on it.
        list = (ListView) findViewById(R.id.list_view);

        cargarListado();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Only request code 1 is acted on. Permissions are re-checked through checkPermission
            // rather than trusting grantResults alone, so any failed check ends in the dialog
            // whose first argument is finish.
            case 1:
                if (grantResults.length > 0 && checkPermission())
                {
                    inicializa();
                }
                else
                {
                    informationMessage("finish", "Sin permisos!", Html.fromHtml("Dirijase al Administrador de aplicaciones para otorgarle los permisos a la aplicación"));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        final MenuItem searchItem = menu.findItem(R.id.search_item);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_view_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchText)
            {
                // Resetting to the full list first means each query filters all rows, not the
                // previous result, so deleting characters widens the results again.
                adapter.refreshData(valores);
                adapter.getFilter().filter(searchText);
                return true;
            }
        });

        // This runs on every invalidateOptionsMenu, so item visibility and the observation counter
        // follow the current role and data.
        cargarMenuItems(menu);

        return true;
    }

    public void cargarMenuItems(Menu menu)
    {
        // Each check hides one item when the role lacks the named permission. Only the observation
        // item changes when permitted: its icon gets the number of pending observations drawn on
        // it, e.g. 3 observations put "3" in white on the war2 drawable.
        if (!RolPermiso.tienePermiso(Usuario.getRol(), "observacion"))
        {
            MenuItem item = menu.findItem(R.id.action_observacion);
            item.setVisible(false);
        }
        else
        {
            MenuItem item = menu.findItem(R.id.action_observacion);
            item.setIcon(writeOnDrawable(R.drawable.war2, "" + Observacion.countObs()));
        }

        if (!RolPermiso.tienePermiso(Usuario.getRol(), "consolidar"))
        {
            MenuItem item = menu.findItem(R.id.action_upload);
            item.setVisible(false);
        }

        if (!RolPermiso.tienePermiso(Usuario.getRol(), "restaurar"))
        {
            MenuItem item = menu.findItem(R.id.action_restaurar_datos);
            item.setVisible(false);
        }

        if (!RolPermiso.tienePermiso(Usuario.getRol(), "backup"))
        {
            MenuItem item = menu.findItem(R.id.action_backup);
            item.setVisible(false);
        }

        if (!RolPermiso.tienePermiso(Usuario.getRol(), "cartografia"))
        {
            MenuItem item = menu.findItem(R.id.action_cartografia);
            item.setVisible(false);
        }

        if (!RolPermiso.tienePermiso(Usuario.getRol(), "verificar_establecimiento"))
        {
            MenuItem item = menu.findItem(R.id.action_verificar_establecimiento);
            item.setVisible(false);
        }
    }

    @Override
    protected void onResume()
    {
        // Reloads on every return to this screen, so rows changed in child screens appear.
        // cargarListado catches its own exceptions, so a failure here only logs a stack trace.
        cargarListado();
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_asignacion:
                // With pending observations the user must confirm the assignment download;
                // otherwise it starts at once.
                if (Observacion.countObs() > 0)
                {
                    decisionMessage("download_asignacion", null, "ALERTA", Html.fromHtml("Tiene observaciones en sus boletas. Se le recomienda corregirlas. ¿Desea descargar la carga de trabajo de todos modos?"));
                }
                else
                {
                    download_asignacion();
                }
                return true;
            case R.id.action_preguntas:
                try
                {
                    startThree();
                    // success calls updateRegla on Flujo, Pregunta and Regla and rebuilds the
                    // menu; the name is set before the task starts.
                    this.successMethod = "success";
                    new DownloadFile().execute(new URL("http://sice.example/sice_ipcalq/index.php/c_export/boleta?serie=" + Usuario.getSerie() + "&version=" + Parametros.VERSION));
                }
                catch (Exception e)
                {
                    errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
                }
                return true;
            case R.id.action_apk:
                decisionMessage("action_apk", null, "ACTUALIZAR", Html.fromHtml("¿Desea actualizar la aplicación?"));
                return true;
            case R.id.action_restaurar_datos:
                // The unlock code typed here is stored in observation and compared by
                // action_restaurar.
                observationMessage("action_restaurar", "RESTAURAR DATOS",
                        Html.fromHtml("Esta opción le permite restaurar los últimos datos que consolidó. " +
                                "<b><font color='red'>La información que no haya sido consolidada se perderá</font></b>. " +
                                "Ingrese el código de permiso."), "", false, 150);
                return true;
            case R.id.action_backup:
                // backup returns null when the zip could not be created.
                if (backup() == null)
                {
                    errorMessage(null, "Error!", Html.fromHtml("No se pudo generar la copia de seguridad."));
                }
                else
                {
                    exitoMessage(null, "EJEMPLO", Html.fromHtml("La copia de seguridad se guardó correctamente en:\n" + Parametros.DIR_BAK));
                }
                return true;
            case R.id.action_upload:
                // Rebuilding the menu afterwards redraws the observation counter. Both fields are
                // reset here because cerrar_sesion sets them to other values before calling the
                // same upload.
                successMethod = "invalidateOptionsMenu";
                errorMethod = null;
                decisionMessage("consolida_sice", null, "¿Consolidar?", Html.fromHtml("Se subirán los datos"));
                return true;
            case R.id.action_observacion:
                irObservacion();
                return true;
            case R.id.action_cerrar:
                // With no login set, the data is zipped locally and the session is closed without
                // a password. A logged-in user must enter a password, checked in cerrar_sesion,
                // before the upload and logout.
                if (Usuario.getLogin() == null)
                {
                    backup();
                    Usuario.cerrarSesion();
                    finish();
                }
                else
                {
                    observationMessage("cerrar_sesion", "CERRAR SESIÓN",
                            Html.fromHtml("Ingrese su CONTRASEÑA para cerrar sesión. <b><font color = 'blue'>Su información se consolidará automáticamente.</font></b>"), "", true, 150);
                }
                return true;
            case R.id.action_ajustes:
                irConfiguracion();
                return true;
            case R.id.action_verificar_establecimiento:
                // Keys 1 and 2 are the values action_verificar_seleccion switches on through id.
                Map<Integer, String> map = new LinkedHashMap<Integer, String>();
                map.put(1, "CÓDIGO QR");
                map.put(2, "POR CÓDIGO");
                selectionMessage("action_verificar_seleccion", Html.fromHtml("Elija el método de verificación"), map, 0);
                return true;
            case R.id.action_about:
                // The second argument joins the app name, login and a device identifier with ";".
                // On the Nox emulator the identifier is "Nox_" plus the login instead of the
                // Bluetooth MAC.
                aboutMessage(proyectoNombre, "SICE" + ";" + Usuario.getLogin() + ";" + (Movil.esEmuladorNox() ? "Nox_" + Usuario.getLogin() : Movil.getMacBluetooth()));
                return true;
            case R.id.action_cartografia:
                // Reuses the map declared in the earlier case, since switch cases share one scope.
                // Its only entry, 1, is the case action_cartografia handles.
                map = new LinkedHashMap<Integer, String>();
                map.put(1, "DESCARGAR ARCHIVOS");
                selectionMessage("action_cartografia", Html.fromHtml("CARTODROID"), map, 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void cargarListado()
    {
        try
        {
            Upm upm = new Upm();
            // Replaces valores and builds a new adapter on every call rather than updating the old
            // one; invalidateOptionsMenu then refreshes the observation counter.
            valores = upm.obtenerListado(Usuario.getProyecto(), Usuario.getUsuario());
            adapter = new MainAdapter(this, valores);
            list.setAdapter(adapter);
            invalidateOptionsMenu();
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    public void consolida_sice()
    {
        // The upload sends the same zip that backup wrote, so a failed backup stops the upload
        // before any network call.
        String file = backup();

        if (file == null)
        {
            errorMessage(null, "Error!", Html.fromHtml("No se pudo generar la copia de seguridad."));
        }
        else
        {
            try
            {
                startThree();
                // The arguments are the zip name, the upload endpoint and the folder holding the
                // zip.
                new UploadSice().execute(file, "http://sice.example/sice_ipcalq/index.php/c_sqlite/zip", Parametros.DIR_BAK);
            }
            catch (Exception e)
            {
                errorMessage(null, "Error!", Html.fromHtml(e.getMessage()));
            }
        }
    }

    public void success()
    {
        // Runs after the questionnaire download: each entity refreshes its rules, then the menu is
        // rebuilt.
        new Flujo().updateRegla();
        new Pregunta().updateRegla();
        new Regla().updateRegla();
        invalidateOptionsMenu();
    }

    public void activaGPS()
    {
        if (!Movil.isActiveGps())
        {
            informationMessage("activaGPS", "Sin GPS", Html.fromHtml("No se detecto ningun proveedor de GPS. Conéctese a una red móvil o active el sensor de GPS."));
        }
    }

    private String backup()
    {
        // Locale.ENGLISH keeps the timestamp digits ASCII whatever the device locale. Example:
        // login u01 gives u01_<yyyyMMdd_HHmm>.zip, so two backups in the same minute get the same
        // name.
        Format formatter = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH);
        String fechaBak = formatter.format(new Date());
        String name = Usuario.getLogin() + "_" + fechaBak + ".zip";
        String file = DataBase.getFilePathDB();
        // Zips the database file into Parametros.DIR_BAK. The return value is null on failure;
        // consolida_sice passes it to the upload.
        return Movil.zippea(Parametros.DIR_BAK, file, name, "");
    }

    @Override
    public void onItemClick(int mPosition)
    {
        try
        {
            // Rows come from the adapter, so after a search mPosition indexes the filtered rows,
            // not valores.
            Map<String, Object> val = (Map<String, Object>) adapter.getItem(mPosition);
            Log.d("PosicionN:", val.toString());
            // Opens at level 1 with an IdInformante of (0, 0). A missing or non-integer id_upm or
            // id_asignacion throws, and the exception is only logged.
            irInformante((int) val.get("id_asignacion"), (int) val.get("id_upm"), 1, new IdInformante(0, 0));
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    @Override
    public void onLongItemClick(int mPosition)
    {
        // A long press does nothing for roles without the viviendas permission.
        if (RolPermiso.tienePermiso(Usuario.getRol(), "viviendas"))
        {
            try
            {
                Map<String, Object> values = (Map<String, Object>) adapter.getItem(mPosition);
                Bundle bundle = new Bundle();
                bundle.putInt("IdUpm", (int) values.get("id_upm"));
                bundle.putInt("IdAsigncion", (int) values.get("id_asignacion"));
                bundle.putInt("IdNivel", 1);
                Intent listado = new Intent(getApplicationContext(), ListadoViviendasActivity.class);
                listado.putExtras(bundle);
                startActivity(listado);
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Se sale solo si se presiona dos veces en menos de 2 segundos
        if (back_pressed + 2000 > System.currentTimeMillis())
        {
            finish();
            super.onBackPressed();
        }
        else
        {
            Toast.makeText(getBaseContext(), "Presione de nuevo para salir!", Toast.LENGTH_SHORT).show();
            // Example: a press at t stores t. A second press at t+1500 ms satisfies t+2000 >
            // t+1500 and exits; one at t+2500 ms only shows the toast again and restarts the
            // window.
            back_pressed = System.currentTimeMillis();
        }
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void action_restaurar()
    {
        // Only an exact match between the typed code and the project's unlock code starts the
        // restore download; on success cargarListado reloads the list.
        if (observation.equals(Proyecto.getCodigoDesbloqueo()))
        {
            try
            {
                startThree();
                this.successMethod = "cargarListado";
                new DownloadFile().execute(new URL("http://sice.example/sice_ipcalq/index.php/c_export/restaurar?serie=" + Usuario.getSerie() + "&version=" + Parametros.VERSION));
            }
            catch (Exception e)
            {
                errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
            }
        }
        else
        {
            errorMessage(null, "Error", Html.fromHtml("Código incorrecto"));
        }
    }

    public void action_apk()
    {
        try
        {
            startThree();
            new DownloadApk().execute(new URL("http://sice.example/sice_ipcalq/apk/ipcalq.apk"));
        }
        catch (Exception e)
        {
            errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
        }
    }

    public void action_cartografia()
    {
        // id is the key chosen in the selection dialog built in onOptionsItemSelected; only key 1
        // is handled.
        switch (id)
        {
            case 1:
                ArrayList<String> pathFileList = Upm.getUrlPdf(Usuario.getUsuario());
                File file;
                String[] part;
                String fileName;
                String pathNewFile = "";


                if (pathFileList.size() == 0)
                {
                    errorMessage(null, "Error!", Html.fromHtml("No tiene información de mapas. Descargue su carga de trabajo con la opción: 'Descargar asignación'"));
                }
                else
                {
                    for (String path : pathFileList)
                    {
                        // The local file name is the last path segment, e.g. a/b/map1.pdf is
                        // stored as DIR_CARTOGRAFIA plus map1.pdf, so two URLs ending in the same
                        // name share one file.
                        part = path.split("/");
                        fileName = part[part.length - 1];
                        file = new File(Parametros.DIR_CARTOGRAFIA + fileName);

                        // Existing files with content are kept and not downloaded again; only
                        // missing or empty files are queued.
                        if (file.exists())
                        {
                            // Un archivo vacío se considera descarga fallida y se vuelve a bajar
                            if (file.length() == 0)
                            {
                                // If deleting an empty file fails, an error is shown and that file
                                // is not queued. The loop goes on with the other files, so one
                                // dialog can appear per failure.
                                if (!file.delete())
                                {
                                    errorMessage(null, "Error!", Html.fromHtml("Error eliminando archivo fallido."));
                                }
                                else
                                {
                                    pathNewFile += path + ";";
                                }
                            }
                        }
                        else
                        {
                            pathNewFile += path + ";";
                        }
                    }

                    // Entries are joined with a trailing ";", e.g. "p1;p2;", and the last
                    // character is cut off, giving "p1;p2" for the download task.
                    if (!pathNewFile.equals(""))
                    {
                        try
                        {
                            startThree();
                            new DownloadExtraFileHttp().execute(pathNewFile.substring(0, pathNewFile.length() - 1));
                        }
                        catch (Exception e)
                        {
                            errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
                        }
                    }
                    else
                    {
                        informationMessage(null, "INFORMACIÓN", Html.fromHtml("Sus archivos están al día. Revise la siguiente ruta: EJEMPLO/CE2017/cartografia/"));
                    }
                }
                break;
        }

    }

    public void action_geoposicionar()
    {
        // observation holds "idas;corr" as left by action_verificar_servicio; part[0] and part[1]
        // become the idas and corr parameters.
        String[] part = observation.split(";");

        try
        {
            startThree();
            // Movil.getGPS returns a "lat;lon" string, which is split here into the two
            // coordinates; it is called once per coordinate.
            new GeoPosiciona().execute(
                    new URL("http://sice.example/sice_ipcalq/index.php/c_export/geoposiciona?idas=" + part[0] +
                            "&corr=" + part[1] +
                            "&lat=" + Movil.getGPS().split(";")[0] +
                            "&lon=" + Movil.getGPS().split(";")[1] +
                            "&usr=" + Usuario.getLogin()));

        }
        catch (Exception ex)
        {
            errorMessage("finish", "Error!", Html.fromHtml(ex.getMessage()));
        }
    }

    public void download_asignacion()
    {
        try
        {
            startThree();
            // cargarListado is named as successMethod so the list reloads with the new assignment.
            this.successMethod = "cargarListado";
            new DownloadFile().execute(new URL("http://sice.example/sice_ipcalq/index.php/c_export/asignacion?serie=" + Usuario.getSerie() + "&version=" + Parametros.VERSION));
        }
        catch (Exception e)
        {
            errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
        }
    }

    public void action_verificar_seleccion()
    {
        switch (id)
        {
            case 1:
            {
                // The scan result comes back in onActivityResult under RC_BARCODE_CAPTURE.
                Intent intent = new Intent(this, QrCaptureActivity.class);
                startActivityForResult(intent, Parametros.RC_BARCODE_CAPTURE);
            }
            break;
            case 2:
            {
                // The typed code is stored in observation and checked by
                // action_verificar_servicio.
                observationMessage("action_verificar_servicio", "INGRESE", Html.fromHtml("Código del establecimiento"), "", false, 150);
            }
            break;
        }

    }

    public void cerrar_sesion()
    {
        // observation holds the password typed in the close-session prompt. logout is named and
        // errorMethod cleared before consolida_sice, because the menu reaches the same upload path
        // with other values.
        if (Usuario.verifyPass(observation))
        {
            successMethod = "logout";
            errorMethod = null;
            consolida_sice();
        }
        else
        {
            errorMessage(null, "Error!", Html.fromHtml("Contraseña incorrecta"));
        }
    }

    public void logout()
    {
        try
        {
            // Tells the server that this login's session is closed; unlike the other requests, no
            // startThree call precedes it.
            new CerrarSesion().execute(
                    new URL("http://sice.example/sice_ipcalq/index.php/c_export/cerrar_sesion2?usr=" + Usuario.getLogin()));
        }
        catch (MalformedURLException e)
        {
            errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
        }
    }

    public void action_verificar_servicio()
    {
        // Rejects only input with neither "-" nor ";", e.g. "123"; both "12-3" and "12;3" pass.
        if (((!observation.contains("-")) || observation.isEmpty()) && (!observation.contains(";")))
        {
            errorMessage(null, "Error!", Html.fromHtml("Codigo inválido"));
        }
        else
        {
            // Turning "-" into ";" makes both forms split the same way: "12-3" becomes "12;3",
            // giving part[0]=12 and part[1]=3.
            observation = observation.replace("-", ";");
            String[] part = observation.split(";");

            try
            {
                startThree();
                // action_geoposicionar, named as successMethod, reads observation again, so the
                // normalized value must stay unchanged until then.
                this.successMethod = "action_geoposicionar";
                new Verifica().execute(new URL("http://sice.example/sice_ipcalq/index.php/c_export/verifica?idas=" + part[0] + "&corr=" + part[1]));
            }
            catch (Exception e)
            {
                errorMessage("finish", "Error!", Html.fromHtml(e.getMessage()));
            }
        }
    }

    public BitmapDrawable writeOnDrawable(int drawableId, String text)
    {
        // decodeResource may return an immutable bitmap, and Canvas needs a mutable one, hence the
        // ARGB_8888 copy.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        Canvas canvas = new Canvas(bm);
        int xPos = (canvas.getWidth() / 2);
        // The vertical centre uses the paint's ascent and descent before setTextSize(100) is
        // applied. yExceed then moves the baseline down a quarter of the height, e.g. a 96 px icon
        // gets 48 + 24 plus the small ascent correction.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        int yExceed = (canvas.getHeight() / 4);


        paint.setTextAlign(Paint.Align.CENTER);
        // Size 100 is in pixels whatever the icon size, so a long count can run past the icon's
        // edges.
        paint.setTextSize(100);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, xPos, yPos + yExceed, paint);

        return new BitmapDrawable(getResources(), bm);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case Parametros.RC_BARCODE_CAPTURE:
                if (resultCode == CommonStatusCodes.SUCCESS)
                {
                    if (data != null)
                    {
                        // Verification goes on only for codes that start with IPC-ALQ and split
                        // into exactly three ";"-separated parts.
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        observation = barcode.displayValue.trim();

                        if (!observation.startsWith("IPC-ALQ"))
                        {
                            errorMessage(null, "ERROR", Html.fromHtml(getString(R.string.action_qr_ajeno)));
                        }
                        else
                        {
                            String[] part = observation.split(";");
                            if (part.length != 3)
                            {
                                errorMessage(null, "ERROR", Html.fromHtml(getString(R.string.action_qr_invalido)));
                            }
                            else
                            {
                                // Drops the first 8 characters: the 7 of IPC-ALQ and the separator
                                // after them. For example, IPC-ALQ;12;3 becomes 12;3, which
                                // action_verificar_servicio splits into idas 12 and corr 3.
                                observation = observation.substring(8);
                                action_verificar_servicio();
                            }
                        }
                    }
                    else
                    {
                        // A success result without data means no code was read.
                        toastMessage(getString(R.string.action_qr_no_se_detecto), null);
                    }
                }
                else
                {
                    // Any other result code is shown with its status name.
                    toastMessage(String.format("Error: %1$s", CommonStatusCodes.getStatusCodeString(resultCode)), null);
                }

                break;

        }
    }
}
