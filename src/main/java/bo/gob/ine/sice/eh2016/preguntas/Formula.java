/*
 * Read-only computed value shown as "variable = value" with two decimals. Every answer returns
 * that fixed text, or "-1" as code when no value was given.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.Locale;

public class Formula extends PreguntaView {
    protected String valor;

    public Formula(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Float val, String ayuda, String variable) {
        super(context, idPregunta, idSeccion, cod, texto, ayuda);
        // Locale.US keeps a dot as decimal mark, so 3.14159 becomes "3.14"; null leaves the value
        // empty.
        valor = val == null ? "" : String.format(Locale.US, "%.2f", val);
        TextView resultado = new TextView(context);
        resultado.setText(variable + " = " + valor);
        resultado.setTextSize(Parametros.FONT_RESP);
        addView(resultado);
    }

    @Override
    public String getCodResp() {
        return valor.length() > 0 ? valor : "-1";
    }

    @Override
    public String getResp() {
        return valor;
    }
}
