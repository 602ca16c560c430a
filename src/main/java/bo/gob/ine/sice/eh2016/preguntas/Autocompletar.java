/*
 * Builds a catalogue-lookup question. Typing into a search field queries the named catalogue for
 * up to ten descriptions containing the text and lists them below. Choosing a row through
 * onItemClick, the AdapterEvents callback handed to CatalogoAdapter, stores its code and
 * description, writes the description into the field and switches it to the success colour.
 * Editing a single character afterwards drops the choice and restores the error colour. codigo,
 * valor and flag are the shared state, and "-1" with an empty string means nothing is chosen.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import bo.gob.ine.sice.eh2016.R;
import bo.gob.ine.sice.eh2016.adaptadores.AdapterEvents;
import bo.gob.ine.sice.eh2016.adaptadores.CatalogoAdapter;
import bo.gob.ine.sice.eh2016.entidades.Catalogo;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.ArrayList;
import java.util.Map;

public class Autocompletar extends PreguntaView implements AdapterEvents {
    protected int buttonsActive;
    /**
     * Catalogue name passed to Catalogo to choose what each search queries.
     */
    protected String catalogo;
    protected EditText buscador;
    protected Button resp, noAplica, seNiega, noSabe;
    protected Context context;
    protected ListView list;
    /**
     * Rows from the last successful search. onItemClick indexes into it, so its positions match
     * the adapter built from the same list.
     */
    private ArrayList<Map<String, Object>> valores = new ArrayList<Map<String, Object>>();
    protected String codigo, valor;
    /**
     * True while the field shows a chosen or restored answer rather than search text.
     */
    protected boolean flag;

    public Autocompletar(Context context, int idPregunta, int idSeccion, String cod, String desc, String catalogo, int buttonsActive, String ayuda) {
        super(context, idPregunta, idSeccion, cod, desc, ayuda);

        this.catalogo = catalogo;
        this.buttonsActive = buttonsActive;
        this.context = context;
        this.codigo = "-1";
        this.valor = "";
        this.flag = false;

        buscador = new EditText(context);
        buscador.setBackgroundColor(getResources().getColor(R.color.colorWaterError));
        buscador.setSingleLine();
        buscador.setTextSize(Parametros.FONT_RESP);

        buscador.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count + before is 1 for one typed or deleted character. A paste or a
                // multi-character replace changes more and keeps the current choice.
                int editados = count + before;

                // Al editar una respuesta ya elegida (un caracter escrito o borrado) se descarta la seleccion
                if (editados == 1 && Autocompletar.this.flag) {
                    Autocompletar.this.valor = "";
                    Autocompletar.this.codigo = "-1";
                    Autocompletar.this.buscador.setBackgroundColor(getResources().getColor(R.color.colorWaterError));
                    Autocompletar.this.flag = false;
                }

                String clave = buscador.getText().toString().trim();

                // Searches run only for 1 to 11 trimmed characters, so empty or longer text leaves
                // the previous list shown. The setText in onItemClick also passes through here, so
                // a short chosen description reloads the list.
                if (clave.length() > 0 && clave.length() < 12) {
                    Autocompletar.this.cargarListado(clave);
                }
            }
        });

        addView(buscador);

        list = new ListView(context);
        list.setScrollContainer(true);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setSelector(R.drawable.selector_catalogo);
        addView(list);

        buscador.requestFocus();
    }

    private void cargarListado(String clave) {

        try {
            Catalogo c = new Catalogo(catalogo);
            // Single quotes are doubled so the text stays inside the SQL string literal, and LIMIT
            // 10 rides at the end of the condition. For example, "o'a" becomes UPPER(descripcion)
            // LIKE '%O''A%' LIMIT 10.
            valores = c.obtenerListado("UPPER(descripcion) LIKE '%" + clave.toUpperCase().replace("'", "''") + "%' LIMIT 10");

            // Each row gets 50 dp of height. Ten rows at density 2.0 give 1000 px, and no rows
            // give a height of 0, which hides the list.
            LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (valores.size() * 50 * Parametros.DENSITY)
            );

            list.setLayoutParams(bParams);

            CatalogoAdapter adapter = new CatalogoAdapter(context, Autocompletar.this, valores);
            list.setAdapter(adapter);
        } catch (Exception exp) {
            // On failure the error is only printed, and the list keeps its previous rows and
            // adapter.
            exp.printStackTrace();
        }
    }

    @Override
    public String getCodResp() {
        return codigo;
    }

    @Override
    public String getResp() {
        return valor;
    }

    @Override
    public void setCodResp(String cod) throws Exception {
        // Only the code is stored. The field, valor and flag are untouched, so restoring an answer
        // also needs setResp.
        this.codigo = cod;
    }

    @Override
    public void setResp(String value) {
        // flag is set after setText, so the watcher run by setText still sees the old flag. The
        // restored value therefore cannot be cleared by that same call when no choice was held
        // before.
        valor = value;
        buscador.setText(valor);
        buscador.setBackgroundColor(getResources().getColor(R.color.colorWaterSucess));
        flag = true;
    }

    @Override
    public void setFocus() {
        buscador.requestFocus();
    }

    @Override
    public void onItemClick(int mPosition) {
        // The chosen row supplies its "codigo" and "descripcion" entries. flag is set last for the
        // same reason as in setResp.
        Map<String, Object> valoresHijo = valores.get(mPosition);
        this.codigo = (String) valoresHijo.get("codigo");
        this.valor = (String) valoresHijo.get("descripcion");
        buscador.setText(valor);
        buscador.setBackgroundColor(getResources().getColor(R.color.colorWaterSucess));
        flag = true;
    }

    /**
     * Long presses are ignored.
     */
    @Override
    public void onLongItemClick(int mPosition) {
    }
}
