/*
 * Ranking question: each option gets a two-digit numeric field where the interviewer types its
 * rank. ordenadas scans the rank numbers from 1 up to the number of options and, for each number,
 * collects the options whose field holds exactly that text. The answer therefore lists keys or
 * labels in rank order. Output goes through unir, so special states win and an answer with no
 * ranked option gives "-1". setCodResp writes ranks 1, 2, ... following the stored key order.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Cada opcion recibe su numero de orden; la respuesta son las claves en ese orden
public class Prioridad extends PreguntaView {
    protected Map<Integer, EditText> ordenes = new LinkedHashMap<>();
    /**
     * Kept so getResp can look up the label for each ranked key.
     */
    protected Map<Integer, String> respuestas;

    public Prioridad(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Map<Integer, String> respuestas, String codigoEspecifique, Integer longitud, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, ayuda);
        this.respuestas = respuestas;
        for (Map.Entry<Integer, String> e : respuestas.entrySet()) {
            LinearLayout fila = new LinearLayout(context);
            EditText orden = new EditText(context);
            orden.setInputType(InputType.TYPE_CLASS_NUMBER);
            orden.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
            orden.setEms(2);
            fila.addView(orden);
            TextView etiqueta = new TextView(context);
            etiqueta.setText(e.getValue());
            etiqueta.setTextSize(Parametros.FONT_RESP);
            fila.addView(etiqueta);
            addView(fila);
            ordenes.put(e.getKey(), orden);
        }
        agregarBotones(codigoEspecial);
    }

    // Claves (cod) o etiquetas ordenadas por su numero de orden
    private List<String> ordenadas(boolean cod) {
        List<String> lista = new ArrayList<>();
        // With 1 typed for key 3 and 2 for key 5, the code is "3,5". Empty fields, numbers above
        // the option count and texts such as "01" are left out, and two fields holding the same
        // number both appear.
        for (int n = 1; n <= ordenes.size(); n++) {
            for (Map.Entry<Integer, EditText> e : ordenes.entrySet()) {
                if (e.getValue().getText().toString().equals(String.valueOf(n))) {
                    lista.add(cod ? String.valueOf(e.getKey()) : respuestas.get(e.getKey()));
                }
            }
        }
        return lista;
    }

    @Override
    public String getCodResp() {
        return unir(true, ordenadas(true));
    }

    @Override
    public String getResp() {
        return unir(false, ordenadas(false));
    }

    @Override
    public void setCodResp(String value) throws Exception {
        String[] claves = value.split(",");
        for (int i = 0; i < claves.length; i++) {
            // Each key is trimmed before parsing; a non-numeric key throws out of setCodResp, and
            // unknown keys are skipped. Fields whose key is not listed keep their current text.
            EditText orden = ordenes.get(Integer.valueOf(claves[i].trim()));
            if (orden != null) {
                orden.setText(String.valueOf(i + 1));
            }
        }
    }
}
