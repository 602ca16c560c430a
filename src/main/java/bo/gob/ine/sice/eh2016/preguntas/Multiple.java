/*
 * Multiple-choice question with one checkbox per option, kept in a LinkedHashMap so the output
 * follows the map's order. getCodResp joins the checked keys with "," and getResp joins their
 * labels with ", " through the base unir. unir gives a special state priority and returns "-1"
 * when no key is checked. setCodResp checks exactly the keys found in the comma list.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.widget.CheckBox;

import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Multiple extends PreguntaView {
    protected Map<Integer, CheckBox> opciones = new LinkedHashMap<>();

    public Multiple(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Map<Integer, String> respuestas, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, ayuda);
        for (Map.Entry<Integer, String> e : respuestas.entrySet()) {
            CheckBox c = new CheckBox(context);
            c.setText(e.getValue());
            c.setTextSize(Parametros.FONT_RESP);
            addView(c);
            opciones.put(e.getKey(), c);
        }
        agregarBotones(codigoEspecial);
    }

    // Claves (cod) o etiquetas de las opciones marcadas
    private List<String> marcadas(boolean cod) {
        List<String> lista = new ArrayList<>();
        for (Map.Entry<Integer, CheckBox> e : opciones.entrySet()) {
            if (e.getValue().isChecked()) {
                lista.add(cod ? String.valueOf(e.getKey()) : e.getValue().getText().toString());
            }
        }
        return lista;
    }

    @Override
    public String getCodResp() {
        return unir(true, marcadas(true));
    }

    @Override
    public String getResp() {
        return unir(false, marcadas(false));
    }

    @Override
    public void setCodResp(String value) throws Exception {
        // Split without trimming, so "1, 3" yields " 3", which matches no key; every box whose key
        // is not listed is unchecked.
        List<String> claves = Arrays.asList(value.split(","));
        for (Map.Entry<Integer, CheckBox> e : opciones.entrySet()) {
            e.getValue().setChecked(claves.contains(String.valueOf(e.getKey())));
        }
    }
}
