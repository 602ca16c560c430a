/*
 * Date-like answer made of one spinner per part, each listing "--" followed by zero-padded values
 * over a range. getResp joins the selected parts with the separator, and returns empty if any part
 * is still at "--". getCodResp maps that empty answer to "-1" and gives special states priority.
 * setResp splits a stored string by the same separator and selects the matching items, falling
 * back to "--" when an item is not found.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

// Fecha "dd-MM-yyyy" con una lista por parte; MesAnio y HoraMinuto cambian las partes
public class Fecha extends PreguntaView {
    /**
     * Computed once when the class loads; the year range runs from the following year downward.
     */
    protected static final int ANIO = Calendar.getInstance().get(Calendar.YEAR);
    protected Spinner[] partes;
    protected String separador;

    public Fecha(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Integer codigoEspecial, String ayuda) {
        this(context, idPregunta, idSeccion, cod, texto, codigoEspecial, ayuda, "-", 1, 31, 1, 12, ANIO + 1, 1900);
    }

    // rangos: desde, hasta de cada parte (un anio decreciente pone primero los recientes)
    protected Fecha(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Integer codigoEspecial, String ayuda, String separador, int... rangos) {
        super(context, idPregunta, idSeccion, cod, texto, ayuda);
        this.separador = separador;
        LinearLayout fila = new LinearLayout(context);
        // rangos holds (from, to) pairs, so six values give three spinners; an odd trailing value
        // is ignored.
        partes = new Spinner[rangos.length / 2];
        for (int i = 0; i < partes.length; i++) {
            List<String> items = new ArrayList<>();
            items.add("--");
            // The direction is chosen so the loop ends either way, for example from 10 to 8 it
            // lists 10, 09, 08.
            int paso = rangos[2 * i] <= rangos[2 * i + 1] ? 1 : -1;
            // Both bounds are inclusive: the loop stops at to + paso.
            for (int v = rangos[2 * i]; v != rangos[2 * i + 1] + paso; v += paso) {
                // Values are padded to two digits, so a stored value must match exactly: "3" does
                // not find "03".
                items.add(String.format(Locale.US, "%02d", v));
            }
            partes[i] = new Spinner(context);
            partes[i].setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items));
            fila.addView(partes[i]);
        }
        addView(fila);
        agregarBotones(codigoEspecial);
    }

    @Override
    public String getCodResp() {
        String e = especial(true);
        if (e != null) {
            return e;
        }
        String r = getResp();
        return r.length() > 0 ? r : "-1";
    }

    @Override
    public String getResp() {
        String e = especial(false);
        if (e != null) {
            return e;
        }
        StringBuilder r = new StringBuilder();
        for (Spinner s : partes) {
            // Position 0 is the "--" placeholder, so an unselected part makes the whole answer
            // empty.
            if (s.getSelectedItemPosition() <= 0) {
                return "";
            }
            r.append(r.length() > 0 ? separador : "").append(s.getSelectedItem());
        }
        return r.toString();
    }

    @Override
    public void setResp(String value) {
        if (sinValor(value)) {
            return;
        }
        // split takes a regular expression; both separators used here, "-" and ":", match
        // literally.
        String[] valores = value.split(separador);
        for (int i = 0; i < partes.length && i < valores.length; i++) {
            // getPosition returns -1 for an unknown value, and Math.max turns that into 0, the
            // "--" placeholder.
            partes[i].setSelection(Math.max(0, ((ArrayAdapter) partes[i].getAdapter()).getPosition(valores[i])));
        }
    }
}
