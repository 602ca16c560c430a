/*
 * A Numero whose field also accepts a decimal point, because the plain numeric input type set by
 * Numero's constructor is replaced; the length limit and special buttons are unchanged.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.text.InputType;

public class Decimal extends Numero {

    public Decimal(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Integer longitud, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, longitud, codigoEspecial, ayuda);
        valor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
}
