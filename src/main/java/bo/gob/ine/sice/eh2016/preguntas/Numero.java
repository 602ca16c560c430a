/*
 * Numeric text answer with an optional maximum length and the special-state buttons. Special
 * states take priority in both getters. An empty field reports "-1" as code and "" as text.
 * setResp skips null and the special labels, so those never land in the field.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import bo.gob.ine.sice.eh2016.herramientas.Parametros;

public class Numero extends PreguntaView {
    protected EditText valor;

    public Numero(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Integer longitud, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, ayuda);
        valor = new EditText(context);
        valor.setSingleLine();
        valor.setTextSize(Parametros.FONT_RESP);
        valor.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Null or 0 means no length limit.
        if (longitud != null && longitud > 0) {
            valor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(longitud)});
        }
        addView(valor);
        agregarBotones(codigoEspecial);
        // Focus is requested at construction so the field is ready for typing.
        valor.requestFocus();
    }

    @Override
    public String getCodResp() {
        String e = especial(true);
        String texto = valor.getText().toString().trim();
        return e != null ? e : texto.length() > 0 ? texto : "-1";
    }

    @Override
    public String getResp() {
        String e = especial(false);
        return e != null ? e : valor.getText().toString().trim();
    }

    @Override
    public void setResp(String value) {
        if (!sinValor(value)) {
            valor.setText(value);
        }
    }

    @Override
    public void setFocus() {
        valor.requestFocus();
    }
}
