/*
 * Lists the rows that Usuario.getUsuariosLV returns for idUpm, lets the user reorder them, and
 * then saves that order. onCreate reads idUpm from the launching intent, and cargarListado loads
 * the rows into valores. The row adapter calls back into onItemClick, onLeft and onRight through
 * the AdapterEvents and AdapterMove interfaces. Each move swaps two neighbouring maps in valores
 * and rebinds the list, so valores holds the order on screen. sort sends the codigo values in that
 * order to Informante.reordenarLV and reports the count it returns.
 */
package bo.gob.ine.sice.eh2016;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;

import bo.gob.ine.sice.eh2016.adaptadores.AdapterEvents;
import bo.gob.ine.sice.eh2016.adaptadores.AdapterMove;
import bo.gob.ine.sice.eh2016.adaptadores.InformanteAdapter;
import bo.gob.ine.sice.eh2016.adaptadores.UsuarioAdapter;
import bo.gob.ine.sice.eh2016.entidades.Informante;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityMessage;

import java.util.ArrayList;
import java.util.Map;

public class UsuarioActivity extends ActionBarActivityMessage implements AdapterMove, AdapterEvents {
    /**
     * Row maps in display order. The adapters keep a reference to this same list, and sort reads
     * each row's codigo from it.
     */
    private ArrayList<Map<String, Object>> valores = new ArrayList<>();
    private ListView list;
    private int idUpm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuario);

        list = (ListView) findViewById(R.id.list_view);
        // getExtras() must be non-null, so the activity has to be started with extras; a missing
        // "IdUpm" key yields 0.
        idUpm = getIntent().getExtras().getInt("IdUpm");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        cargarListado();
    }

    /**
     * A failure while loading is only printed, which leaves valores unchanged and the list without
     * a new adapter.
     */
    public void cargarListado() {
        try {
            valores = Usuario.getUsuariosLV(idUpm);
            UsuarioAdapter adapter = new UsuarioAdapter(this, valores);
            list.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the row one place toward the top, so with rows [A, B, C], onLeft(2) gives [A, C, B];
     * position 0 is left alone. The list is rebound through InformanteAdapter at level -1, so each
     * row map needs codigo, apiestado and descripcion entries.
     */
    @Override
    public void onLeft(int mPosition) {
        if (mPosition > 0) {

            Map<String, Object> objeto1 = valores.get(mPosition);
            Map<String, Object> objeto2 = valores.get(mPosition - 1);
            valores.set(mPosition, objeto2);
            valores.set(mPosition - 1, objeto1);
            InformanteAdapter adaptador = new InformanteAdapter(this, valores, -1);
            list.setAdapter(adaptador);
        }
    }
    /**
     * Does the same swap as onLeft(int), but on the inherited listPosition instead of an argument.
     */
    public void onLeft() {
        if (listPosition > 0) {
            Map<String, Object> objeto1 = valores.get(listPosition);
            Map<String, Object> objeto2 = valores.get(listPosition - 1);
            valores.set(listPosition, objeto2);
            valores.set(listPosition - 1, objeto1);
            InformanteAdapter adaptador = new InformanteAdapter(this, valores, -1);
            list.setAdapter(adaptador);
        }
    }

    /**
     * Moves the row one place toward the bottom, so with rows [A, B, C], onRight(0) gives [B, A,
     * C]; the last row is left alone.
     */
    @Override
    public void onRight(int mPosition) {
        if (mPosition < valores.size() - 1) {

            Map<String, Object> objeto1 = valores.get(mPosition);
            Map<String, Object> objeto2 = valores.get(mPosition + 1);
            valores.set(mPosition, objeto2);
            valores.set(mPosition + 1, objeto1);
            InformanteAdapter adaptador = new InformanteAdapter(this, valores, -1);
            list.setAdapter(adaptador);
        }
    }
    /**
     * The no-argument form of onRight(int), working on the inherited listPosition.
     */
    public void onRight() {
        if (listPosition < valores.size() - 1) {
            Map<String, Object> objeto1 = valores.get(listPosition);
            Map<String, Object> objeto2 = valores.get(listPosition + 1);
            valores.set(listPosition, objeto2);
            valores.set(listPosition + 1, objeto1);
            InformanteAdapter adaptador = new InformanteAdapter(this, valores, -1);
            list.setAdapter(adaptador);
        }
    }

    /**
     * Collects each row's codigo in the current order; after onRight(0) on rows A, B, C it sends
     * {B, A, C}. Each codigo must be a String, or the cast throws.
     */
    public void sort(View view) {
        String[] inf = new String[valores.size()];
        int i = 0;
        for (Map<String,Object> u:valores) {
            inf[i] = (String)u.get("codigo");
            i++;
        }
        int reg = Informante.reordenarLV(idUpm, inf);
        informationMessage("finish", "Reordenado", Html.fromHtml("Se terminó de reordenar " + reg + " viviendas."));
        // The result delivered to the caller when this activity finishes becomes RESULT_OK.
        setResult(RESULT_OK);
    }

    @Override
    public void onItemClick(int mPosition) {
        Map<String,Object> objeto = valores.get(mPosition);
        // The prompt gets the method names "onLeft" and "onRight", the row's codigo as text, and
        // the row position.
        upDownMessage("onLeft", "onRight", "¿Qué desea hacer?", Html.fromHtml(""+objeto.get("codigo")), mPosition);
    }

    @Override
    public void onLongItemClick(int mPosition) {

    }
}
