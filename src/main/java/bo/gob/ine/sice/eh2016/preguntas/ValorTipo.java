/*
 * Cerrada variant whose text field, retitled "Valor", accepts a decimal number with an optional
 * maximum length. No specify codes are passed, and the requiereTexto override makes any chosen
 * option reveal the field and append ": value" in getResp.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;

import java.util.Map;

// Cerrada en la que toda opcion lleva un valor numerico: respuesta "etiqueta: valor"
public class ValorTipo extends Cerrada {

    public ValorTipo(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Map<Integer, String> respuestas, Integer longitud, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, respuestas, null, codigoEspecial, ayuda);
        especifique.setHint("Valor");
        especifique.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (longitud != null && longitud > 0) {
            especifique.setFilters(new InputFilter[]{new InputFilter.LengthFilter(longitud)});
        }
    }

    @Override
    protected boolean requiereTexto(int i) {
        return i >= 0;
    }
}
