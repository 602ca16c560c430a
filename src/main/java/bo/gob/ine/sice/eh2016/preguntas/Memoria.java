/*
 * Adds a spinner of earlier answers next to the inherited input field valor; choosing an entry
 * copies its text into valor. A missing section, length or special code is replaced by 0, 0 or
 * mask 8 before the parent constructor runs.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Abierta con una lista de las respuestas anteriores de la UPM para copiar una
public class Memoria extends Abierta {

    public Memoria(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Integer longitud, Integer codigoEspecial, String[] respuestaMemoria, String ayuda) {
        super(context, idPregunta, idSeccion == null ? 0 : idSeccion, cod, texto, longitud == null ? 0 : longitud, codigoEspecial == null ? 8 : codigoEspecial, ayuda);
        List<String> items = new ArrayList<>();
        // Position 0 is a prompt, which the listener ignores.
        items.add("-- Respuestas anteriores --");
        items.addAll(Arrays.asList(respuestaMemoria));
        final Spinner anteriores = new Spinner(context);
        anteriores.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items));
        anteriores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipped while valor is disabled, so a special state chosen with the buttons is
                // not overwritten by a copied answer.
                if (position > 0 && valor.isEnabled()) {
                    valor.setText(anteriores.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Inserted directly after valor instead of appended, so it sits beside the field and ahead
        // of any rows the parent constructor added later.
        addView(anteriores, indexOfChild(valor) + 1);
    }
}
