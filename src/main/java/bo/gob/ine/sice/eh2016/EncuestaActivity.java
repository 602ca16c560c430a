/*
 * Runs the interview screen that shows one survey question at a time for one informant. It loads
 * the current question, builds the matching input widget, fills it with any stored answer, and
 * writes the widget's answer back when the user moves on. Three paths move the cursor held in
 * idEncuesta (informant, question id and row) before clearing the layout and calling
 * dibujarPregunta again: siguiente for a normal step, anterior for going back, and the Forward
 * task for fast-forwarding. A move into a deeper or shallower informant level leaves this screen
 * for the informant list, unless a pending informant can be resumed in place. Several strings
 * handed to the dialog helpers match the names of public methods here (observar, pasarObservado,
 * informante, resumen, detallePreguntaFlujo), so those names must change together.
 */
package bo.gob.ine.sice.eh2016;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.entidades.Asignacion;
import bo.gob.ine.sice.eh2016.entidades.Configuracion;
import bo.gob.ine.sice.eh2016.entidades.DataBase;
import bo.gob.ine.sice.eh2016.entidades.Encuesta;
import bo.gob.ine.sice.eh2016.entidades.Flujo;
import bo.gob.ine.sice.eh2016.entidades.IdEncuesta;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Informante;
import bo.gob.ine.sice.eh2016.entidades.Pregunta;
import bo.gob.ine.sice.eh2016.entidades.Respuesta;
import bo.gob.ine.sice.eh2016.entidades.RolPermiso;
import bo.gob.ine.sice.eh2016.entidades.Seccion;
import bo.gob.ine.sice.eh2016.entidades.Siguiente;
import bo.gob.ine.sice.eh2016.entidades.TipoPregunta;
import bo.gob.ine.sice.eh2016.entidades.UpmHijo;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;
import bo.gob.ine.sice.eh2016.herramientas.Movil;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;
import bo.gob.ine.sice.eh2016.preguntas.Abierta;
import bo.gob.ine.sice.eh2016.preguntas.Autocompletar;
import bo.gob.ine.sice.eh2016.preguntas.Calendario;
import bo.gob.ine.sice.eh2016.preguntas.Cantidad;
import bo.gob.ine.sice.eh2016.preguntas.Cerrada;
import bo.gob.ine.sice.eh2016.preguntas.CerradaBucle;
import bo.gob.ine.sice.eh2016.preguntas.CerradaInformante;
import bo.gob.ine.sice.eh2016.preguntas.Decimal;
import bo.gob.ine.sice.eh2016.preguntas.Fecha;
import bo.gob.ine.sice.eh2016.preguntas.Formula;
import bo.gob.ine.sice.eh2016.preguntas.Foto;
import bo.gob.ine.sice.eh2016.preguntas.Gps;
import bo.gob.ine.sice.eh2016.preguntas.HoraMinuto;
import bo.gob.ine.sice.eh2016.preguntas.Memoria;
import bo.gob.ine.sice.eh2016.preguntas.MesAnio;
import bo.gob.ine.sice.eh2016.preguntas.Multiple;
import bo.gob.ine.sice.eh2016.preguntas.Numero;
import bo.gob.ine.sice.eh2016.preguntas.PreguntaView;
import bo.gob.ine.sice.eh2016.preguntas.Prioridad;
import bo.gob.ine.sice.eh2016.preguntas.ValorTipo;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Screen for a single question. It also listens for clicks on the two bottom navigation buttons,
 * which do the same as the matching toolbar items.
 */
public class EncuestaActivity extends ActionBarActivityProcess implements View.OnClickListener
{
    /**
     * Level of the question being shown. It is first taken from the intent or saved state, then
     * replaced by the loaded question's level in dibujarPregunta. Because cargarCabecera runs
     * before that reload, the first header is laid out with the incoming value.
     */
    private int idNivel;
    /**
     * Navigation cursor whose where() selects the stored answer record. Its question id, row and
     * informant are changed in place by siguiente, anterior and the Forward task.
     */
    private IdEncuesta idEncuesta;
    /**
     * Result of the most recent flow lookup; it is written to saved state so a recreated screen
     * gets it back.
     */
    private Siguiente idSiguiente;
    /**
     * Input widget for the current question, rebuilt on every draw. It stays null until the first
     * draw, which is why onDestroy checks it.
     */
    private PreguntaView preg;
    private LinearLayout layout, layoutCabecera;
    private Button btnActionPreviousInferior, btnActionNextInferior;
    /**
     * A single answer record object shared by dibujarPregunta, guardar, anterior and
     * pasarObservado. Each use opens it with abrir, or starts it with nuevo, and releases it with
     * free or guardar.
     */
    private Encuesta encuesta;
    private Pregunta pregunta;
    private Informante informante;
    /**
     * Set only by the fast-forward menu item. guardar clears it in its finally block, so it
     * affects one save at most.
     */
    private boolean avanceRapido = false;
    /**
     * Assignment found from the informant's UPM and the logged-in user, and passed to the
     * informant list screens. It is computed again on every creation rather than saved.
     */
    private int idAsignacion;
    private TextView txtInformacion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_encuesta);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        layout = (LinearLayout) findViewById(R.id.layoutEncuesta);
        layoutCabecera = (LinearLayout) findViewById(R.id.layout_encuesta_cabecera);

        encuesta = new Encuesta();

        // The intent extras are read only on a fresh start; a recreated screen takes the same keys
        // from savedInstanceState instead.
        Bundle bundle = this.getIntent().getExtras();

        if (savedInstanceState == null)
        {
            idEncuesta = new IdEncuesta(bundle.getIntArray("IdEncuesta"));
            idNivel = bundle.getInt("IdNivel");
            idAsignacion = Asignacion.get_asignacion(Informante.getUpm(idEncuesta.getIdInformante()), Usuario.getUsuario());
            // A fresh start has no flow lookup yet, so an empty Siguiente is created.
            idSiguiente = new Siguiente();
        }
        else
        {
            idEncuesta = new IdEncuesta(savedInstanceState.getIntArray("IdEncuesta"));
            idNivel = savedInstanceState.getInt("IdNivel");
            idAsignacion = Asignacion.get_asignacion(Informante.getUpm(idEncuesta.getIdInformante()), Usuario.getUsuario());
            // Rebuilds the cursor and last flow result from the arrays that onSaveInstanceState
            // stored under the same keys.
            idSiguiente = new Siguiente(savedInstanceState.getIntArray("IdSiguiente"));
        }

        informante = new Informante();
        // The informant record is used for the informant label, for level checks and for every
        // navigation that leaves this screen.
        informante.abrir(idEncuesta.getIdInformante());

        btnActionPreviousInferior = (Button) findViewById(R.id.action_previous);
        btnActionNextInferior = (Button) findViewById(R.id.action_next);

        // A configuration value of 0 hides the bottom buttons. onCreateOptionsMenu hides the
        // toolbar previous/next items only when the value is 1, so each mode keeps one pair of
        // controls.
        if (Configuracion.getDatoConfiguracion(0) == 0)
        {
            btnActionPreviousInferior.setVisibility(View.GONE);
            btnActionNextInferior.setVisibility(View.GONE);
        }
        else
        {
            btnActionPreviousInferior.setOnClickListener(this);
            btnActionNextInferior.setOnClickListener(this);
        }

        // Drawing waits for permissions. When they are missing, the result arrives in
        // onRequestPermissionsResult under request code 1, which draws the question once they are
        // granted.
        if (checkPermission())
            dibujarPregunta();
        else
            requestPermissions();
    }

    /**
     * Builds the header from the project's initial questions and this informant's answers, paired
     * by position, as HTML lines. For example, two pairs give "<b>A</b>: x<br><b>B</b>: y<br>",
     * and the trailing break is then removed.
     */
    private void cargarCabecera()
    {
        TextView txtCabeceraValor = (TextView) findViewById(R.id.action_informacion);
        txtCabeceraValor.setTextSize(Parametros.FONT_LIST_SMALL);

        ArrayList<String> preguntasIniciales = Informante.getPreguntasIniciales(Usuario.getProyecto(), 1);
        ArrayList<String> respuestasIniciales = Informante.getRespuestasIniciales(idEncuesta.getIdInformante());
        StringBuilder strPreguntasRespuestasIniciales = new StringBuilder();
        int contador = 0;

        // The answer list is indexed with the same counter, so it needs at least as many entries
        // as the question list.
        for (String preg : preguntasIniciales)
            strPreguntasRespuestasIniciales.append("<b>" + preg + "</b>").append(": ").append(respuestasIniciales.get(contador++)).append("<br>");

        // Removes the last four characters, the final "<br>". The list must not be empty here, or
        // the start index would be negative.
        strPreguntasRespuestasIniciales.delete(strPreguntasRespuestasIniciales.length() - 4, strPreguntasRespuestasIniciales.length());

        // Level 1 shows the header collapsed and level 2 shows it expanded. For any other level
        // the text and visibility are left as they were.
        if (idNivel == 1)
        {
            txtCabeceraValor.setText(Html.fromHtml(strPreguntasRespuestasIniciales.toString()));
            layoutCabecera.setVisibility(View.GONE);
        }
        else if (idNivel == 2)
        {
            txtCabeceraValor.setText(Html.fromHtml(strPreguntasRespuestasIniciales.toString()));
            layoutCabecera.setVisibility(View.VISIBLE);
        }

        // Refreshes the menu so that onPrepareOptionsMenu sets the arrow icon to match the
        // header's new visibility.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy()
    {
        // The question widget, if one was drawn, releases its resources before the map graphic
        // cache is cleared.
        if (preg != null)
            preg.destroyAll();
        AndroidGraphicFactory.clearResourceMemoryCache();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Stores exactly the three keys that onCreate reads back when the screen is recreated.
        state.putIntArray("IdEncuesta", idEncuesta.toArray());
        state.putInt("IdNivel", idNivel);
        state.putIntArray("IdSiguiente", idSiguiente.toArray());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            getMenuInflater().inflate(R.menu.menu_encuesta, menu);

            // Hides the question-info item for roles without the "info_pregunta" permission.
            if (!RolPermiso.tienePermiso(Usuario.getRol(), "info_pregunta"))
                menu.findItem(R.id.action_info).setVisible(false);

            // Mode 1 keeps the bottom buttons, which onCreate wired up, so the duplicate toolbar
            // items are hidden.
            if (Configuracion.getDatoConfiguracion(0) == 1)
            {
                menu.findItem(R.id.action_previous).setVisible(false);
                menu.findItem(R.id.action_next).setVisible(false);
            }
        }
        catch (Exception ex)
        {
            // A failure while building the menu is only logged, and the menu is still shown.
            ex.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.action_informacion);

        // The icon points up while the header is open and down while it is closed.
        if (layoutCabecera.getVisibility() == View.VISIBLE)
            item.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_up));
        else
            item.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_down));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_informacion:
                // Toggles the header and swaps the icon directly. The menu is invalidated
                // afterwards so onPrepareOptionsMenu keeps the icon in step.
                if (layoutCabecera.getVisibility() == View.VISIBLE)
                {
                    layoutCabecera.setVisibility(View.GONE);
                    item.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_down));
                }
                else
                {
                    layoutCabecera.setVisibility(View.VISIBLE);
                    item.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_up));
                }

                invalidateOptionsMenu();

                return true;
            case R.id.action_previous:
                anterior();

                return true;
            case R.id.action_next:
                // Next goes through guardar, which validates and saves before calling siguiente or
                // starting the fast-forward task.
                guardar();

                return true;
            case R.id.action_nota:
                // Opens the note dialog prefilled with the widget's current note. On acceptance,
                // observar stores the note on the widget only, and it is saved by the next guardar
                // or anterior.
                observationMessage("observar", "OBSERVACIÓN", Html.fromHtml("Escriba la nota:"), preg.getObservacion(), false, 150);

                return true;
            case R.id.action_resumen:
                resumen();

                return true;
            case R.id.action_forward:
                // The flag must be set before guardar, because guardar reads it after a successful
                // save to choose the Forward task over siguiente.
                avanceRapido = true;

                guardar();

                return true;
            case R.id.action_info:
                Map<Integer, String> map = new LinkedHashMap<>();
                StringBuilder str = new StringBuilder();

                map.put(1, "VER DETALLE DE PREGUNTA");
                map.put(2, "VER DETALLE DE FLUJOS");

                // Same summary as the long-click handler in dibujarPregunta, in a different field
                // order. Here the modification date is formatted without a null check.
                str.append("<b>CODIGO - ID: </b>").append(pregunta.get_codigo_pregunta() + " (" + pregunta.get_id_pregunta() + ")").append("<br>");
                str.append("<b>USUCRE - FECCRE: </b>").append(pregunta.get_usucre() + " - " + Movil.dateExtractor(pregunta.get_feccre())).append("<br>");
                str.append("<b>USUMOD - FECMOD: </b>").append(pregunta.get_usumod() + " - " + Movil.dateExtractor(pregunta.get_fecmod())).append("<br>");

                selectionMessage("detallePreguntaFlujo", Html.fromHtml(str.toString()), map, 1);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Renders the question named by idEncuesta.id_pregunta. In order, it shows the header, the
     * section title, the informant label for levels above 1, the instruction dialog, and then the
     * typed widget with any stored answer. Callers must call layout.removeAllViews first, because
     * this method only adds views.
     */
    private void dibujarPregunta()
    {
        cargarCabecera();

        // Buscamos la pregunta y creamos el objeto segun su tipo
        pregunta = new Pregunta();
        // The question is looked up by a where clause built from the cursor's question id.
        if (pregunta.abrir("id_pregunta = " + idEncuesta.id_pregunta, null))
        {
            Seccion seccion = new Seccion();

            if (seccion.abrir(pregunta.get_id_seccion()))
            {
                TextView modulo = new TextView(this);

                modulo.setText(Html.fromHtml(seccion.get_seccion()));
                modulo.setTextSize(Parametros.FONT_PREG);
                modulo.setTextColor(getResources().getColor(R.color.color_texto));

                layout.addView(modulo);
            }

            // The section record is released whether or not it was found.
            seccion.free();

            // The question's own level becomes the screen level. siguiente, anterior and Forward
            // compare the next question's level against this value to detect a level change.
            idNivel = pregunta.get_id_nivel();

            // Mostrar quien es el informante
            if (idNivel > 1)
            {
                TextView informanteTextView = new TextView(this);

                informanteTextView.setText(Html.fromHtml("<b>Informante: </b>" + informante.get_descripcion() + "<br>"));
                informanteTextView.setTextSize(Parametros.FONT_PREG);
                informanteTextView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                informanteTextView.setGravity(Gravity.CENTER_HORIZONTAL);

                layout.addView(informanteTextView);
            }

            // Instructions appear as a dialog every time the question is drawn, including when the
            // user returns to it.
            if (pregunta.get_instruccion() != null)
                informationMessage(null, "INSTRUCCIONES:", Html.fromHtml(pregunta.get_instruccion()));

            // Procesa el enunciado
            String enunciado = Pregunta.procesaEnunciado(idEncuesta.getIdInformante(), pregunta.get_pregunta());

            /******************************************************************************************************************************
             ********************************************** Lógica de despliege en la pantalla ********************************************
             ******************************************************************************************************************************/
            switch (pregunta.get_id_tipo_pregunta())
            {
                case Abierta:
                    preg = new Abierta(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_longitud(), pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case Cerrada:
                    // Verificamos las respuestas de la pregunta cerrada y las almacenamos en un hash map
                    Map<Integer, String> respuestas = Respuesta.getRespuestas(pregunta.get_id_pregunta());
                    preg = new Cerrada(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, respuestas, pregunta.get_codigo_especifique(), pregunta.get_codigo_especial(), null, pregunta.get_ayuda());
                    break;
                case Numero:
                    preg = new Numero(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_longitud(), pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case Decimal:
                    preg = new Decimal(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_longitud(), pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case Multiple:
                    // Verificamos las respuestas de la pregunta multiple y las almacenamos en un hash map
                    Map<Integer, String> respuestasMultiples = Respuesta.getRespuestas(pregunta.get_id_pregunta());
                    preg = new Multiple(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, respuestasMultiples, pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case Fecha:
                    preg = new Fecha(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case MesAnio:
                    preg = new MesAnio(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case HoraMinuto:
                    preg = new HoraMinuto(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case Gps:
                    preg = new Gps(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_ayuda());
                    break;
                // The formula is evaluated each time the question is drawn, for the current
                // informant and row, so the widget shows a value computed from the answers already
                // stored.
                case Formula:
                    Float val = Encuesta.evaluar(pregunta.get_rpn_formula(), idEncuesta.getIdInformante(), idEncuesta.fila, null, null, null);
                    preg = new Formula(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, val, pregunta.get_ayuda(), pregunta.get_variable());
                    break;
                // The photo widget receives the informant id, the question id and the row, in
                // addition to the usual question fields.
                case Fotografia:
                    preg = new Foto(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, informante.get_id_informante(), pregunta.get_id_pregunta(), idEncuesta.fila, pregunta.get_ayuda());
                    break;
                case CerradaInformante:
                    Map<Long, String> hijos;

                    // At level 2 the options come from the parent informant; otherwise they come
                    // from the informant itself.
                    if (informante.get_id_nivel() == 2)
                        hijos = Informante.getRespuestas(informante.get_id_informante_padre());
                    else
                        hijos = Informante.getRespuestas(informante.get_id_informante());

                    preg = new CerradaInformante(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, hijos, pregunta.get_codigo_especifique(), pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case CerradaInformanteHijos:
                    Map<Long, String> respuestasHijos;

                    // Combines the assignment and row number into one key as id_asignacion * 10000
                    // + correlativo. For example, assignment 12 and number 3 give 120003. This key
                    // is passed with the parent and the question's formula to filter the options.
                    if (informante.get_id_nivel() == 2)
                        respuestasHijos = Informante.getRespuestasHijos(informante.get_id_informante_padre(), pregunta.get_rpn_formula(), (informante.get_id_informante().id_asignacion * 10000) + informante.get_id_informante().correlativo);
                    else
                    {
                        // At level 1 an empty option map is used, so the widget is still built and
                        // the error dialog explains why it has no options.
                        respuestasHijos = new TreeMap<>();

                        errorMessage(null, "Error!", Html.fromHtml("No se puede utilizar esta pregunta en nivel 1."));
                    }

                    preg = new CerradaInformante(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, respuestasHijos, pregunta.get_codigo_especifique(), pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case Cantidad:
                    preg = new Cantidad(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case CerradaBucle:
                    // Row options come from the answers that this informant already gave to the
                    // loop variable, filtered by the question's formula.
                    Map<Long, String> filas = Encuesta.getRespuestas(informante.get_id_informante(), pregunta.get_variable_bucle(), pregunta.get_rpn_formula());
                    preg = new CerradaBucle(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, filas, pregunta.get_codigo_especifique(), pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case Autocompletar:
                    preg = new Autocompletar(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_catalogo(), pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case ValorTipo:
                    Map<Integer, String> gastosProductos = Respuesta.getRespuestas(pregunta.get_id_pregunta());
                    preg = new ValorTipo(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, gastosProductos, pregunta.get_longitud(), pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case Prioridad:
                    Map<Integer, String> prioridades = Respuesta.getRespuestas(pregunta.get_id_pregunta());
                    preg = new Prioridad(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, prioridades, pregunta.get_codigo_especifique(), pregunta.get_longitud(), pregunta.get_codigo_especial(), pregunta.get_ayuda());
                    break;
                case Calendario:
                    String cadena[];

                    // Without a formula, the calendar starts from 72 empty slots; otherwise its
                    // slots are filled from stored answers.
                    if (pregunta.get_formula() == null)
                        cadena = new String[72];
                    else
                        cadena = Encuesta.getRespuesta(informante.get_id_informante(), pregunta.get_formula());

                    GregorianCalendar fechaContacto;

                    // The reference date is today unless the question names a revision variable.
                    // In that case the stored answer is read as day-month-year separated by
                    // dashes, and the month part has 1 subtracted because GregorianCalendar months
                    // are zero-based (month 03 becomes index 2).
                    if (pregunta.get_revision() == null)
                        fechaContacto = new GregorianCalendar();
                    else
                    {
                        String[] tiempo = Encuesta.obtenerValor(idEncuesta.getIdInformante(), pregunta.get_revision(), 1).split("-");
                        fechaContacto = new GregorianCalendar(Integer.parseInt(tiempo[2]), Integer.parseInt(tiempo[1]) - 1, Integer.parseInt(tiempo[0]));
                    }

                    preg = new Calendario(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), pregunta.get_pregunta(), cadena, fechaContacto, pregunta.get_ayuda());
                    break;
                case Memoria:
                    // Unlike the other types, earlier answers here are looked up by the
                    // informant's UPM and the question code.
                    String respuestaMemoria[] = Encuesta.getRespuesta(Informante.getUpm(informante.get_id_informante()), pregunta.get_codigo_pregunta());

                    preg = new Memoria(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, pregunta.get_longitud(), pregunta.get_codigo_especial(), respuestaMemoria, pregunta.get_ayuda());
                    break;
                // Reuses the closed-question widget, with its options taken from the UPM's child
                // units.
                case Upm:
                    // Verificamos las UMV de la UPM y las almacenamos en un hash map
                    Map<Integer, String> upm = UpmHijo.getRespuestas(Informante.getUpm(informante.get_id_informante()));
                    preg = new Cerrada(this, pregunta.get_id_pregunta(), pregunta.get_id_seccion(), pregunta.get_codigo_pregunta(), enunciado, upm, pregunta.get_codigo_especifique(), pregunta.get_codigo_especial(), null, pregunta.get_ayuda());
                    break;
            }
            /******************************************************************************************************************************/
            if (encuesta.abrir(idEncuesta.where(), null))
            {
                try
                {
                    // Option-based types restore the selected option id, while the multi-value
                    // types restore the answer code. Every type then restores the free-text
                    // answer, note and state.
                    switch (pregunta.get_id_tipo_pregunta())
                    {
                        case Cerrada:
                        case CerradaInformante:
                        case CerradaBucle:
                        case ValorTipo:
                            preg.setIdResp(encuesta.get_id_respuesta());
                            break;
                        case Multiple:
                        case Autocompletar:
                        case Prioridad:
                        case Calendario:
                            preg.setCodResp(encuesta.get_codigo_respuesta());
                            break;
                    }

                    preg.setResp(encuesta.get_respuesta());
                    preg.setObservacion(encuesta.get_observacion());
                    preg.setEstado(encuesta.get_apiestado());

                    // The row is taken from the stored record's own id, so the cursor matches the
                    // record that guardar will reopen.
                    idEncuesta.fila = encuesta.get_id_encuesta().fila;
                }
                catch (Exception ex)
                {
                    // A failure while restoring is only logged, and the question is still shown,
                    // empty or partly filled.
                    ex.printStackTrace();
                }
            }

            // Registramos el evento para mostrar el modal sobre el detalle de pregunta
            preg.getPregTextView().setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    Map<Integer, String> map = new LinkedHashMap<>();
                    StringBuilder str = new StringBuilder();

                    map.put(1, "VER DETALLE DE PREGUNTA");
                    map.put(2, "VER DETALLE DE FLUJOS");

                    str.append("<b>ID - CODIGO: </b>").append(pregunta.get_id_pregunta() + " - " + pregunta.get_codigo_pregunta()).append("<br>");
                    str.append("<b>USUCRE - FECCRE: </b>").append(pregunta.get_usucre() + " - " + Movil.dateExtractor(pregunta.get_feccre())).append("<br>");
                    str.append("<b>USUMOD - FECMOD: </b>").append(pregunta.get_usumod() + " - " + (pregunta.get_fecmod() != null && !pregunta.get_fecmod().equals("") ? Movil.dateExtractor(pregunta.get_fecmod()) : "")).append("<br>");

                    selectionMessage("detallePreguntaFlujo", Html.fromHtml(str.toString()), map, 1);

                    return true;
                }
            });

            // The record is released after reading; guardar and anterior reopen it through the
            // cursor.
            encuesta.free();

            // The widget is added last, below the section title and informant label.
            layout.addView(preg);
        }
        else
            errorMessage(null, "Error!", Html.fromHtml("No se encontró la pregunta."));
    }

    /**
     * Runs after the detail dialog. It switches on the inherited id: 1 shows every field of the
     * question, and 2 shows the previous question, the next question in sequence, and the flow
     * jumps into and out of this question.
     */
    public void detallePreguntaFlujo()
    {
        String anterior, siguienteDirecta;
        Flujo flujo;
        StringBuilder str = new StringBuilder();

        switch (id)
        {
            case 1:
                str.append("<b>ID - CODIGO: </b>").append(pregunta.get_id_pregunta() + " - " + pregunta.get_codigo_pregunta()).append("<br>");
                str.append("<b>PREGUNTA SIN ETIQUETAS: </b>").append(Html.fromHtml(pregunta.get_pregunta()).toString()).append("<br>");
                str.append("<b>TIPO PREGUNTA: </b>").append(pregunta.get_id_tipo_pregunta().toString()).append("<br>");
                str.append("<b>MINIMO - MAXIMO: </b>").append(pregunta.get_minimo() + " - " + pregunta.get_maximo()).append("<br>");
                str.append("<b>LONGITUD: </b>").append(pregunta.get_longitud()).append("<br>");
                str.append("<b>AYUDA: </b>").append(pregunta.get_ayuda()).append("<br>");
                str.append("<b>CATALOGO: </b>").append(pregunta.get_catalogo()).append("<br>");
                str.append("<b>VARIABLE: </b>").append(pregunta.get_variable()).append("<br>");
                str.append("<b>BUCLE - VARIABLE BUCLE: </b>").append(pregunta.get_bucle() + " - " + pregunta.get_variable_bucle()).append("<br>");
                str.append("<b>CODIGO ESPECIAL: </b>").append(pregunta.get_codigo_especial()).append("<br>");
                str.append("<b>FORMULA: </b>").append(pregunta.get_formula()).append("<br>");
                str.append("<b>REGLA: </b>").append(pregunta.get_regla()).append("<br>");
                str.append("<b>MENSAJE: </b>").append(pregunta.get_mensaje()).append("<br>");
                str.append("<b>USUCRE - FECCRE: </b>").append(pregunta.get_usucre() + " - " + Movil.dateExtractor(pregunta.get_feccre())).append("<br>");
                str.append("<b>USUMOD - FECMOD: </b>").append(pregunta.get_usumod() + " - " + Movil.dateExtractor(pregunta.get_fecmod())).append("<br>");

                informationMessage(null, "PREGUNTA", Html.fromHtml(str.toString()));
                break;
            case 2:
                flujo = new Flujo();
                Pregunta preg_aux = new Pregunta();

                // Buscar pregunta anterior
                int[] idAnterior = flujo.anterior(idEncuesta.getIdInformante());

                // flujo.anterior returns the previous question id in element 0 and its row in
                // element 1. A value of 0 or less means there is no previous question.
                if (idAnterior[0] > 0)
                {
                    if (preg_aux.abrir(idAnterior[0]))
                    {
                        // A previous question flagged with mostrar_ventana belongs to the
                        // informant creation step. That is why anterior opens that screen instead
                        // of drawing the question.
                        if (preg_aux.get_mostrar_ventana() == 0)
                        {
                            // A previous question on another level is reported as none, matching
                            // anterior, which refuses to cross levels.
                            if (preg_aux.get_id_nivel() == idNivel) // No salir del nivel
                                anterior = preg_aux.get_codigo_pregunta() + " (" + idAnterior[0] + ", fila:" + idAnterior[1] + ")";
                            else
                                anterior = "No existen preguntas anteriores en este nivel.";
                        }
                        else
                            anterior = "Creacion de Informante";
                    }
                    else
                        anterior = "No se encontró la pregunta.";

                    // The helper record is released here and then reused for the next-in-sequence
                    // lookup below.
                    preg_aux.free();
                }
                else
                    anterior = "No existen preguntas anteriores en este nivel.";

                // Buscar siguiente directa
                if (preg_aux.abrir(flujo.siguienteDirecta(pregunta.get_id_pregunta())))
                    siguienteDirecta = preg_aux.get_codigo_pregunta() + " (" + preg_aux.get_id_pregunta() + ")";
                else
                    siguienteDirecta = "No se encontró la pregunta.";

                // Buscar flujos destino de la pregunta
                StringBuilder strFlujoDestino = new StringBuilder();
                // Each destination map provides id_pregunta_destino, orden and regla. A
                // destination that cannot be opened is listed as not found instead of being
                // skipped.
                ArrayList<Map<String, Object>> flujosDestino = flujo.flujoDestino(pregunta.get_id_pregunta());

                for (Map<String, Object> map : flujosDestino)
                {
                    Pregunta p1 = new Pregunta();
                    String codPreg;

                    if (p1.abrir((Integer) map.get("id_pregunta_destino")))
                        codPreg = p1.get_codigo_pregunta();
                    else
                        codPreg = "";

                    if (codPreg.equals(""))
                        strFlujoDestino.append("NO SE ENCONTRO LA PREGUNTA DEL FLUJO" + "<br>");
                    else
                    {
                        strFlujoDestino.append("<font color='blue'>").append("<b>").append(map.get("orden") + ". DESTINO: ").append(codPreg).append(" (").append(map.get("id_pregunta_destino") + ")</b>").append("</font><br>");
                        // The rule text is escaped so that comparison signs such as "<" and ">"
                        // show literally instead of being read as HTML by Html.fromHtml.
                        strFlujoDestino.append(map.get("regla").toString().replace("<", "&lt;").replace(">", "&gt;")).append("<br>");
                    }
                }

                // Buscar flujos origen de la pregunta
                StringBuilder strFlujoOrigen = new StringBuilder();
                // Origin flows are listed the same way as destinations, keyed by id_pregunta, and
                // shown in red instead of blue.
                ArrayList<Map<String, Object>> flujosOrigen = flujo.flujoOrigen(pregunta.get_id_pregunta());

                for (Map<String, Object> map : flujosOrigen)
                {
                    Pregunta p2 = new Pregunta();
                    String codPreg;

                    if (p2.abrir((Integer) map.get("id_pregunta")))
                        codPreg = p2.get_codigo_pregunta();
                    else
                        codPreg = "";

                    if (codPreg.equals(""))
                        strFlujoOrigen.append("NO SE ENCONTRO LA PREGUNTA DEL FLUJO" + "<br>");
                    else
                    {
                        strFlujoOrigen.append("<font color='red'>").append("<b>").append(map.get("orden") + ". ORIGEN: ").append(codPreg).append(" (").append(map.get("id_pregunta") + ")</b>").append("</font><br>");
                        strFlujoOrigen.append(map.get("regla").toString().replace("<", "&lt;").replace(">", "&gt;")).append("<br>");
                    }
                }

                str.append("<b>PREGUNTA ANTERIOR: </b>").append(anterior).append("<br>");
                str.append("<b>SIGUIENTE PREGUNTA (CORRELATIVA): </b>").append(siguienteDirecta).append("<br>");
                // An empty builder means no flows were found, so the placeholder text is shown
                // instead.
                str.append("<b>SALTOS A OTRAS PREGUNTAS: </b><br>").append((strFlujoDestino.length() == 0 ? "SIN FLUJOS" : strFlujoDestino)).append("<br>");
                str.append("<b>SALTOS DESDE OTRAS PREGUNTAS: </b><br>").append((strFlujoOrigen.length() == 0 ? "SIN FLUJOS" : strFlujoOrigen)).append("<br>");

                informationMessage(null, "FLUJOS (" + pregunta.get_codigo_pregunta() + ")", Html.fromHtml(str.toString()));
                break;
        }
    }

    public void resumen()
    {
        // Opens the summary for this informant and closes this screen without saving the current
        // answer.
        irResumen(idEncuesta.getIdInformante(), 0);

        finish();
    }

    public void informante()
    {
        // Returns to the informant list at the current level, under the informant's parent. This
        // is the callback name used by the end-of-survey and back-button dialogs.
        irInformante(idAsignacion, Informante.getUpm(idEncuesta.getIdInformante()), idNivel, informante.get_id_informante_padre());

        finish();
    }

    public void observar()
    {
        // Only the "Aceptar" button keeps the new note. It is stored on the widget and written to
        // the database by the next guardar or anterior.
        if (buttonPressed.equals("Aceptar"))
            preg.setObservacion(observation);
    }

    /**
     * Handles the justification dialog that guardar opens after a non-blocking validation message.
     * The record filled in guardar is saved only if the user accepts with a justification longer
     * than 3 characters, and the screen then advances. Otherwise the record is released unsaved
     * and the same question stays on screen.
     */
    public void pasarObservado()
    {
        if (buttonPressed.equals("Aceptar") && observation.length() > 3)
        {
            encuesta.set_observacion(observation);
            encuesta.guardar();

            siguiente();
        }
        else
            encuesta.free();
    }

    /**
     * Saves the widget's answer and then moves forward. An existing record is edited and stamped
     * with the modifier and a time in seconds; a missing record is created with the creator set.
     * The answer is validated before it is written.
     */
    private void guardar()
    {
        try
        {
            if (encuesta.abrir(idEncuesta.where(), null))
            {
                encuesta.editar();
                encuesta.set_usumod(Usuario.getLogin());
                encuesta.set_fecmod(System.currentTimeMillis() / 1000);
            }
            else
            {
                encuesta.nuevo();
                // A new record takes the question id from the widget, not from the cursor,
                // together with the cursor's assignment, number and row.
                encuesta.set_id_encuesta(new IdEncuesta(idEncuesta.id_asignacion, idEncuesta.correlativo, preg.getId(), idEncuesta.fila));
                encuesta.set_usucre(Usuario.getLogin());
            }

            encuesta.set_id_respuesta(preg.getIdResp());
            encuesta.set_codigo_respuesta(preg.getCodResp());
            encuesta.set_respuesta(preg.getResp());
            encuesta.set_observacion(preg.getObservacion());
            encuesta.set_apiestado(preg.getEstado());
            // The GPS string is split on ";" into latitude (first part) and longitude (second
            // part), so it must contain at least one separator.
            encuesta.set_latitud(Movil.getGPS().split(";")[0]);
            encuesta.set_longitud(Movil.getGPS().split(";")[1]);

            // isValid returns "Ok", or a message with a six-character prefix such as "Error:". The
            // prefix is stripped with substring(6), so "Error:Fuera de rango" shows as "Fuera de
            // rango".
            String mensaje = encuesta.isValid(preg.getCod(), preg.getCodResp(), preg.getResp(), (preg instanceof CerradaBucle));

            if (mensaje.equals("Ok"))
            {
                encuesta.guardar();

                // In fast-forward mode the save is followed by the background walk instead of a
                // single siguiente step.
                if (avanceRapido)
                {
                    startThree();

                    (new Forward()).execute(preg.getCod());
                }
                else
                    siguiente();
            }
            else
            {
                // A message starting with "Error:" blocks the save: the record is released and the
                // user stays on the question. Any other message asks for a justification, which
                // pasarObservado can use to save anyway.
                if (mensaje.startsWith("Error:"))
                {
                    errorMessage(null, "Error!", Html.fromHtml(mensaje.substring(6)));

                    encuesta.free();
                }
                else
                    observationMessage("pasarObservado", "JUSTIFIQUE", Html.fromHtml(mensaje.substring(6)), preg.getObservacion(), false, 150);
            }
        }
        catch (Exception ex)
        {
            // Any exception during the save is reported with its message, and the screen does not
            // move.
            errorMessage(null, "Error!", Html.fromHtml(ex.getMessage()));
        }
        finally
        {
            // Always resets fast-forward, so a failed or blocked save does not leave it on for the
            // next Next press.
            avanceRapido = false;
        }
    }

    /**
     * Saves the current answer and moves to the previous question in the flow. If that question is
     * on another level, an error is shown instead; if it belongs to the informant creation step,
     * that screen is opened.
     */
    public void anterior()
    {
        if (encuesta.abrir(idEncuesta.where(), null))
        {
            encuesta.editar();
            encuesta.set_usumod(Usuario.getLogin());
        }
        else
        {
            encuesta.nuevo();
            encuesta.set_id_encuesta(new IdEncuesta(idEncuesta.id_asignacion, idEncuesta.correlativo, preg.getId(), idEncuesta.fila));
            encuesta.set_usucre(Usuario.getLogin());
        }

        encuesta.set_id_respuesta(preg.getIdResp());
        encuesta.set_codigo_respuesta(preg.getCodResp());
        encuesta.set_respuesta(preg.getResp());
        encuesta.set_observacion(preg.getObservacion());
        encuesta.set_apiestado(preg.getEstado());

        // Saves through the guardar(-1) overload without the isValid check used in guardar, so a
        // partial answer is kept when going back.
        encuesta.guardar(-1);

        // Obtenemos la anterior según el flujo
        Flujo flujo = new Flujo();
        int idAnterior[] = flujo.anterior(idEncuesta.getIdInformante());
        // Verificamos si existe
        if (idAnterior[0] > 0)
        {
            Pregunta pregunta = new Pregunta();

            if (pregunta.abrir(idAnterior[0]))
            {
                if (pregunta.get_mostrar_ventana() == 0)
                {
                    // Going back never leaves the current level; crossing levels is reported as
                    // having no previous question.
                    if (pregunta.get_id_nivel() == idNivel)
                    {
                        // Dibuja la pregunta anterior
                        idEncuesta.id_pregunta = idAnterior[0];
                        idEncuesta.fila = idAnterior[1];

                        layout.removeAllViews();

                        dibujarPregunta();
                    }
                    else
                        errorMessage(null, "Error!", Html.fromHtml("No existen preguntas anteriores en este nivel."));
                }
                else
                {
                    // The previous step is the informant creation screen, so that screen is opened
                    // for this informant and this one is closed.
                    irEncuestaInicial(informante.get_id_informante(), informante.get_id_nivel(), informante.get_id_informante_padre());

                    finish();
                }
            }
            else
                errorMessage(null, "Error!", Html.fromHtml("No se encontró la pregunta."));
        }
        else
            errorMessage(null, "Error!", Html.fromHtml("No existen preguntas anteriores en este nivel."));
    }

    /**
     * Moves one step forward along the flow. A positive result on the same level is drawn here. A
     * deeper level leads to the informant list. A shallower level resumes a pending sibling or
     * returns to the parent's list. A result of -2 finishes the informant, and any other
     * non-positive result ends the survey.
     */
    public void siguiente()
    {
        // Obtenemos la siguiente según el flujo
        Flujo flujo = new Flujo();
        // The result carries the next question id and row, plus an informant id when moving to a
        // pending informant.
        idSiguiente = flujo.siguiente(idEncuesta.getIdInformante(), idEncuesta.id_pregunta);

        // Verificamos si existe
        if (idSiguiente.idSiguiente > 0)
        {
            Pregunta pregunta = new Pregunta();

            if (pregunta.abrir(idSiguiente.idSiguiente))
            {
                if (pregunta.get_id_nivel() == idNivel)
                {
                    idEncuesta.fila = idSiguiente.fila;
                    idEncuesta.id_pregunta = idSiguiente.idSiguiente;

                    layout.removeAllViews();

                    dibujarPregunta();
                }
                else
                {
                    // Validamos si estamos en un nivel superior o inferior
                    if (pregunta.get_id_nivel() > idNivel)
                    {
                        // Validamos si el informante tiene hijos, todo esto solo si estamos en un nivel menor al actual
                        if (informante.tieneHijos(idEncuesta.getIdInformante()))
                        {
                            // When the informant already has children, the list at the current
                            // level is opened with an empty parent id (0, 0) instead of stepping
                            // one level down.
                            irInformante(idEncuesta.id_asignacion, Informante.getUpm(idEncuesta.getIdInformante()), idNivel, new IdInformante(0, 0));

                            finish();
                        }
                        else
                        {
                            // When there are no children yet, the list one level down is opened
                            // with the current informant as parent, so members can be created.
                            irInformante(idAsignacion, Informante.getUpm(idEncuesta.getIdInformante()), idNivel + 1, idEncuesta.getIdInformante());

                            finish();
                        }
                    }
                    else
                    {
                        // Entramos hacer algo sobre el padre
                        Siguiente idPendiente = informante.tienePendiente(informante.get_id_informante_padre());

                        // With no sibling pending under the same parent, the user goes back to the
                        // parent's informant list.
                        if (idPendiente == null)
                        {
                            irInformante(idAsignacion, Informante.getUpm(idEncuesta.getIdInformante()), idNivel, informante.get_id_informante_padre());

                            finish();
                        }
                        else
                        {
                            // Actualizamos los datos
                            idNivel = pregunta.get_id_nivel();
                            idEncuesta.setIdInformante(idPendiente.idInformante);
                            informante.free();
                            informante.abrir(idEncuesta.getIdInformante());
                            idEncuesta.fila = idPendiente.fila;
                            idEncuesta.id_pregunta = idPendiente.idSiguiente;

                            layout.removeAllViews();

                            dibujarPregunta();
                        }
                    }
                }
            }
            else
                errorMessage(null, "Error!", Html.fromHtml("No se encontró la pregunta."));
        }
        else
        {
            // -2 marks the end of this informant's questions, and concluir checks whether the
            // informant can be closed. An empty message means it can.
            if (idSiguiente.idSiguiente == -2)
            {
                String message = informante.concluir(preg.getCod());

                if (message.equals(""))
                {
                    // A level-1 informant finishing means the whole form is done, and the dialog
                    // returns to the informant list.
                    if (idNivel == 1)
                        informationMessage("informante", "Fin", Html.fromHtml(getString(R.string.encuesta_fin_boleta)));
                    else
                    {
                        // For a level-2 member, the parent is checked for other members with
                        // unfinished questions.
                        Siguiente idPendiente = informante.tienePendiente(informante.get_id_informante_padre());

                        if (idPendiente == null)
                        {
                            toastMessage("Todos los miembros concluyeron, pasando a incidencias...", null);

                            // When all members have finished, the screen returns to the parent
                            // informant at its own level and jumps to the closing question from
                            // Pregunta.cierre on row 1.
                            idEncuesta.setIdInformante(informante.get_id_informante_padre());
                            informante.free();
                            informante.abrir(idEncuesta.getIdInformante());
                            idNivel = informante.get_id_nivel();
                            idEncuesta.fila = 1;
                            idEncuesta.id_pregunta = Pregunta.cierre();

                            layout.removeAllViews();

                            dibujarPregunta();
                        }
                        else
                        {
                            toastMessage("El miembro de hogar concluyó, continuando con otro miembro...", null);

                            // Otherwise the next pending member is opened at row 1 and at the
                            // question reported by the pending lookup.
                            idEncuesta.setIdInformante(idPendiente.idInformante);
                            informante.free();
                            informante.abrir(idEncuesta.getIdInformante());
                            idEncuesta.fila = 1;
                            idEncuesta.id_pregunta = idPendiente.idSiguiente;

                            layout.removeAllViews();

                            dibujarPregunta();
                        }
                    }
                }
                else
                    errorMessage("informante", "Error!", Html.fromHtml(message));
            }
            else
                informationMessage("informante", "Fin", Html.fromHtml("Fin de la boleta."));
        }
    }

    /**
     * Backs up this informant's data and uploads it when a network is available, with "resumen" as
     * the success callback. Without a network it only suggests connecting, and then opens the
     * summary.
     */
    private void accionFinalBoleta()
    {
        if (Movil.isNetworkAvailable())
        {
            String dir = DataBase.backupActivos(new IdInformante(idEncuesta.id_asignacion, idEncuesta.correlativo));

            // The backup returns either a path or a message prefixed with "Error:", which is shown
            // without its six-character prefix.
            if (dir.startsWith("Error:"))
                errorMessage(null, "Error!", Html.fromHtml(dir.substring(6)));
            else
            {
                try
                {
                    startThree();

                    successMethod = "resumen";
                    errorMethod = null;

                    (new UploadSice()).execute(dir, "https://survey.example/index.php/c_sqlite/zip");
                }
                catch (Exception ex)
                {
                    errorMessage(null, "Error!", Html.fromHtml(ex.getMessage()));
                }
            }
        }
        else
            informationMessage("resumen", "Fin", Html.fromHtml(getString(R.string.encuesta_fin_boleta) + " (Se le sugiere conectarse a Internet)"));
    }

    @Override
    public void onBackPressed()
    {
        // Asks for confirmation before leaving; the "informante" callback returns to the informant
        // list. That path saves nothing, so any answer not yet saved stays off the record.
        decisionMessage("informante", null, "¿Salir?", Html.fromHtml("Se continuará desde esta pregunta."));
    }

    @Override
    public void onClick(View v)
    {
        // The bottom buttons run the same actions as the toolbar previous/next items.
        switch (v.getId())
        {
            case R.id.action_previous:
                anterior();

                break;
            case R.id.action_next:
                guardar();

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Drawing only happens when permissions are granted. Otherwise the dialog's
                // "finish" callback closes the screen.
                if (grantResults.length > 0 && checkPermission())
                    dibujarPregunta();
                else
                    informationMessage("finish", "Sin permisos!", Html.fromHtml("Dirijase al Administrador de aplicaciones para otorgarle los permisos a la aplicación"));

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For request code 150 the widget's answer is cleared, whatever the result code. The
        // returned data is not read.
        if (requestCode == 150)
            preg.setResp("");
    }


    // ASyncTask para el proceso de avance rápido
    public class Forward extends AsyncTask<String, Void, String>
    {
        /**
         * Spinner shown while the flow is walked. It cannot be cancelled, so the user cannot act
         * on the screen until onPostExecute dismisses it.
         */
        protected ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Created on the UI thread before the background walk starts.
            dialog = new ProgressDialog(EncuestaActivity.this);

            dialog.setMessage("Trazando el flujo...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setTitle("SICE");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Obtenemos la siguiente según el flujo
            Flujo flujo = new Flujo();
            // The walk starts from the question just saved, and it changes the activity's cursor,
            // level and informant directly. onPostExecute then draws or navigates from whatever
            // state the walk left.
            idSiguiente = flujo.siguiente(idEncuesta.getIdInformante(), idEncuesta.id_pregunta);

            String responseText = "Ok";
            String codigoAnterior = params[0];
            // The walk keeps the previous question code and row so it can stop when the flow goes
            // backwards within the same row.
            int filaAnterior = idEncuesta.fila;

            // Verificamos si existe
            while (idSiguiente.idSiguiente > 0)
            {
                Pregunta pregunta = new Pregunta();

                if (pregunta.abrir(idSiguiente.idSiguiente))
                {
                    // Codes are compared as text, so "B02" comes before "B10". A smaller code on
                    // the same row stops the walk with an alert instead of looping back.
                    if (pregunta.get_codigo_pregunta().compareTo(codigoAnterior) < 0 && filaAnterior == idSiguiente.fila)
                    {
                        responseText = "Alert: Intento de volver hacia una pregunta anterior.";

                        return responseText;
                    }

                    codigoAnterior = pregunta.get_codigo_pregunta();
                    filaAnterior = idSiguiente.fila;

                    // Same-level questions that already have a stored record are validated again
                    // and saved automatically. The first question without a record ends the walk
                    // and is the one drawn.
                    if (pregunta.get_id_nivel() == idNivel)
                    {
                        idEncuesta.fila = idSiguiente.fila;
                        idEncuesta.id_pregunta = idSiguiente.idSiguiente;

                        Encuesta encuesta = new Encuesta();

                        if (encuesta.abrir(idEncuesta.where(), null))
                        {
                            encuesta.editar();

                            // Formula answers are recalculated from the current data before
                            // validation. Locale.US keeps a dot as the decimal mark, so 3.14159 is
                            // stored as "3.14".
                            if (pregunta.get_id_tipo_pregunta() == TipoPregunta.Formula)
                            {
                                float res = Encuesta.evaluar(pregunta.get_rpn_formula(), new IdInformante(encuesta.get_id_encuesta().id_asignacion, encuesta.get_id_encuesta().correlativo), encuesta.get_id_encuesta().fila, null, null, null);

                                encuesta.set_respuesta(String.format(Locale.US, "%.2f", res));
                                encuesta.set_codigo_respuesta(String.format(Locale.US, "%.2f", res));
                            }

                            String message = encuesta.isValid(pregunta.get_codigo_pregunta(), encuesta.get_codigo_respuesta(), encuesta.get_respuesta(), (pregunta.get_id_tipo_pregunta() == TipoPregunta.CerradaBucle));

                            if (message.equals("Ok"))
                            {
                                encuesta.guardar();

                                // After each automatic save, the next step is looked up from the
                                // question just saved.
                                idSiguiente = flujo.siguiente(idEncuesta.getIdInformante(), idEncuesta.id_pregunta);
                            }
                            else
                            {
                                // An invalid stored answer stops the walk on that question. For
                                // example, "Error:Fuera de rango" becomes "Alert:Fuera de rango",
                                // which onPostExecute shows as "Fuera de rango" after redrawing.
                                responseText = "Alert:" + message.substring(6);

                                return responseText;
                            }
                        }
                        else
                        {
                            // A question with no stored record stops the walk, and "Ok" then draws
                            // it.
                            break;
                        }
                    }
                    else
                    {
                        // Validamos si estamos en un nivel superior o inferior
                        if (pregunta.get_id_nivel() > idNivel)
                        {
                            // Validamos si el informante tiene hijos, todo esto solo si estamos en un nivel menor al actual
                            if (informante.tieneHijos(idEncuesta.getIdInformante()))
                            {
                                // Validamos si el informante seleccionado tiene pendientes
                                Siguiente idPendiente = informante.tienePendiente(idEncuesta.getIdInformante());

                                // On moving down a level, a child with unfinished questions is
                                // resumed in place. Without one, the informant list one level down
                                // is opened.
                                if (idPendiente == null)
                                {
                                    responseText = "Informante";

                                    return responseText;
                                }
                                else
                                {
                                    // Actualizamos los datos
                                    idNivel = pregunta.get_id_nivel();
                                    idEncuesta.setIdInformante(idPendiente.idInformante);
                                    informante.free();
                                    informante.abrir(idEncuesta.getIdInformante());
                                    idEncuesta.fila = idPendiente.fila;
                                    idEncuesta.id_pregunta = idPendiente.idSiguiente;

                                    responseText = "Ok";

                                    return responseText;
                                }
                            }
                            else
                            {
                                responseText = "Informante";

                                return responseText;
                            }
                        }
                        else
                        {
                            // Entramos hacer algo sobre el padre
                            Siguiente idPendiente = informante.tienePendiente(informante.get_id_informante_padre());

                            // On moving up a level, a pending sibling under the same parent is
                            // resumed. Without one, "Padre" returns to the parent's informant
                            // list.
                            if (idPendiente == null)
                            {
                                responseText = "Padre";

                                return responseText;
                            }
                            else
                            {
                                // Actualizamos los datos
                                idNivel = pregunta.get_id_nivel();
                                idEncuesta.setIdInformante(idPendiente.idInformante);
                                informante.free();
                                informante.abrir(idEncuesta.getIdInformante());
                                idEncuesta.fila = idPendiente.fila;
                                idEncuesta.id_pregunta = idPendiente.idSiguiente;

                                responseText = "Ok";

                                return responseText;
                            }
                        }
                    }
                }
                else
                {
                    // A flow target that cannot be opened ends the walk with an error, and the
                    // last reached question is redrawn.
                    responseText = "Error:No se encontró la pregunta.";

                    return responseText;
                }
            }
            // The loop ends when the flow returns 0 or less, and the last question reached is then
            // drawn.
            return responseText;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread, so all view changes for the walk's result happen here.
            dialog.dismiss();
            endThree();

            switch (result)
            {
                // The cursor already points at the question to show, so the screen is redrawn from
                // it.
                case "Ok":
                    // Dibuja pregunta
                    layout.removeAllViews();

                    dibujarPregunta();
                    break;
                // Opens the list one level below, with the current informant as parent.
                case "Informante":
                    // Ir al menu de informantes (Nivel actual +1)
                    irInformante(idAsignacion, Informante.getUpm(idEncuesta.getIdInformante()), idNivel + 1, idEncuesta.getIdInformante());

                    finish();
                    break;
                // Opens the current level's list under the informant's parent.
                case "Padre":
                    // Ir al menu de informantes del padre
                    irInformante(idAsignacion, Informante.getUpm(idEncuesta.getIdInformante()), idNivel, informante.get_id_informante_padre());

                    finish();
                    break;
                // Alerts and errors both redraw the question the walk stopped on, then show the
                // message without its six-character prefix. Only "Error:" results use the error
                // dialog.
                default:
                    layout.removeAllViews();

                    dibujarPregunta();

                    if (result.startsWith("Error:"))
                        errorMessage(null, "Error!", Html.fromHtml(result.substring(6)));
                    else
                        informationMessage(null, "Error!", Html.fromHtml(result.substring(6)));

                    break;
            }
        }
    }
}
