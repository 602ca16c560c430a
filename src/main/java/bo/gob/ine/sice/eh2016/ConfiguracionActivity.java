/*
 * Lists the configuration options from Configuracion.getOpciones through ConfiguracionAdapter and
 * lets the user change one. A tap stores the position in listPosition and opens selectionMessage
 * with the option's values keyed by index, marking the stored index as the current choice. The
 * string "cambiar" passed there matches the method below. That method reads listPosition and the
 * inherited id, saves the setting, recomputes letter sizes and rebuilds the list, so onItemClick
 * must run before it.
 */
package bo.gob.ine.sice.eh2016;

import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;

import bo.gob.ine.sice.eh2016.adaptadores.AdapterEvents;
import bo.gob.ine.sice.eh2016.adaptadores.ConfiguracionAdapter;
import bo.gob.ine.sice.eh2016.entidades.Configuracion;
import bo.gob.ine.sice.eh2016.entidades.OpcionConfiguracion;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opciones de configuracion; un toque permite elegir el nuevo valor de la opcion.
 */
public class ConfiguracionActivity extends ActionBarActivityProcess implements AdapterEvents {
    private ListView list;
    /**
     * Held so that cambiar reads the option at the same position the user tapped.
     */
    private ArrayList<OpcionConfiguracion> opciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informante);
        list = (ListView) findViewById(R.id.list_view);
        getSupportActionBar().setTitle("Configuración");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        cargarListado();
    }

    public void cargarListado() {
        opciones = Configuracion.getOpciones();
        list.setAdapter(new ConfiguracionAdapter(this, opciones));
    }

    @Override
    public void onItemClick(int mPosition) {
        listPosition = mPosition;
        OpcionConfiguracion opcion = opciones.get(mPosition);
        // El valor guardado es el indice de la opcion elegida
        Map<Integer, String> valores = new LinkedHashMap<>();
        for (String valor : opcion.getValores()) {
            // Keys are assigned 0, 1, 2… in insertion order, so values ["A", "B"] become {0: "A",
            // 1: "B"}, and LinkedHashMap keeps that order for display.
            valores.put(valores.size(), valor);
        }
        selectionMessage("cambiar", Html.fromHtml(opcion.getTitulo()), valores, Configuracion.getDatoConfiguracion(opcion.getOpcion()));
    }

    @Override
    public void onLongItemClick(int mPosition) {
    }

    public void cambiar() {
        // The inherited id holds the chosen key, which is the index of the chosen value.
        Configuracion.setDatoConfiguracion(opciones.get(listPosition).getOpcion(), id);
        // Letter sizes are recomputed after every change, whichever option was changed.
        Parametros.refreshLetterSize();
        // A new adapter is built so the rows show the stored value.
        cargarListado();
    }
}
