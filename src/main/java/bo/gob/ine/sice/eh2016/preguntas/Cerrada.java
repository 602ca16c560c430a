/*
 * Single-choice question shown as a radio group built from a key-to-label map, plus a hidden
 * free-text field. That field appears when the chosen option's key is listed as needing
 * specification. claves, etiquetas and the radio buttons are filled in the map's iteration order,
 * so index i means the same option in all three; seleccion, setIdResp and setResp rely on that
 * alignment. A special state from the base buttons overrides the selection in getIdResp and
 * getResp. Answers are restored by key through setIdResp, or by stored label text through setResp.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Cerrada extends PreguntaView {
    /**
     * Option keys widened to long, kept parallel to etiquetas and to the radio children of grupo.
     */
    protected ArrayList<Long> claves = new ArrayList<>();
    protected ArrayList<String> etiquetas = new ArrayList<>();
    protected List<String> codEspecifique;
    protected RadioGroup grupo;
    protected EditText especifique;

    public Cerrada(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Map<Integer, String> respuestas, String codigoEspecifique, Integer codigoEspecial, Object nulo, String ayuda) {
        // Casts to the wildcard map type and delegates to the protected constructor, which
        // subclasses also reach with Long-keyed maps.
        this(context, idPregunta, idSeccion, cod, texto, (Map<? extends Number, String>) respuestas, codigoEspecifique, codigoEspecial, ayuda);
    }

    protected Cerrada(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Map<? extends Number, String> respuestas, String codigoEspecifique, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, ayuda);
        // A semicolon list with spaces tolerated around separators, so " 5 ; 7" gives ["5", "7"].
        // Null gives an empty list, so no option asks for text.
        codEspecifique = Arrays.asList(codigoEspecifique == null ? new String[0] : codigoEspecifique.trim().split("\\s*;\\s*"));

        grupo = new RadioGroup(context);
        for (Map.Entry<? extends Number, String> e : respuestas.entrySet()) {
            RadioButton r = new RadioButton(context);
            r.setText(e.getValue());
            r.setTextSize(Parametros.FONT_RESP);
            grupo.addView(r);
            claves.add(e.getKey().longValue());
            etiquetas.add(e.getValue());
        }
        addView(grupo);

        especifique = new EditText(context);
        especifique.setSingleLine();
        especifique.setTextSize(Parametros.FONT_RESP);
        especifique.setHint("Especifique");
        addView(especifique);
        // Starts hidden; the listener below shows it only for options that require text.
        setVisible(especifique, false);

        grupo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Recomputed on every change of selection: choosing a key listed in codEspecifique
                // shows the field, any other option hides it, and the typed text is kept.
                setVisible(especifique, requiereTexto(seleccion()));
            }
        });

        // Added last so the button row is the final child, which setEstado excludes when enabling
        // or disabling the answer widgets.
        agregarBotones(codigoEspecial);
    }

    // Opcion elegida: indice en claves o -1
    protected int seleccion() {
        for (int i = 0; i < grupo.getChildCount(); i++) {
            if (((RadioButton) grupo.getChildAt(i)).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    protected boolean requiereTexto(int i) {
        // Compared as strings, so key 5L matches the listed code "5".
        return i >= 0 && codEspecifique.contains(String.valueOf(claves.get(i)));
    }

    @Override
    public Long getIdResp() {
        String e = especial(true);
        // A special code (997/998/999) takes priority; otherwise the selected key is returned, or
        // -1 when nothing is chosen.
        return e != null ? Long.valueOf(e) : seleccion() < 0 ? -1L : claves.get(seleccion());
    }

    @Override
    public void setIdResp(Long value) {
        // indexOf with a Long matches the stored long keys; a value that is not among them leaves
        // the current selection unchanged.
        int i = claves.indexOf(value);
        if (i >= 0) {
            ((RadioButton) grupo.getChildAt(i)).setChecked(true);
        }
    }

    @Override
    public String getCodResp() {
        return String.valueOf(getIdResp());
    }

    @Override
    public String getResp() {
        String e = especial(false);
        int i = seleccion();
        if (e != null || i < 0) {
            return e != null ? e : "";
        }
        String texto = especifique.getText().toString().trim();
        // For example, "Otro: carpintero" when the option requires text and some was typed;
        // otherwise just the label.
        return etiquetas.get(i) + (requiereTexto(i) && texto.length() > 0 ? ": " + texto : "");
    }

    // Sin id guardado (Upm, hijos) la opcion se busca por su etiqueta
    @Override
    public void setResp(String value) {
        if (sinValor(value)) {
            return;
        }
        // The loop stops once anything is checked, so the first matching label wins, and an
        // already checked option is never replaced.
        for (int i = 0; i < etiquetas.size() && seleccion() < 0; i++) {
            if (value.equals(etiquetas.get(i)) || value.startsWith(etiquetas.get(i) + ": ")) {
                ((RadioButton) grupo.getChildAt(i)).setChecked(true);
            }
        }
        int i = seleccion();
        // The text after "label: " goes back into especifique, so "Otro: x" restores "x".
        if (i >= 0 && value.startsWith(etiquetas.get(i) + ": ")) {
            especifique.setText(value.substring(etiquetas.get(i).length() + 2));
        }
    }

    @Override
    public void setFocus() {
        grupo.requestFocus();
    }
}
