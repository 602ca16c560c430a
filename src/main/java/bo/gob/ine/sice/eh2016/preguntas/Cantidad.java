/*
 * A Numero with no length limit: passing null as longitud means no LengthFilter is installed.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;

public class Cantidad extends Numero {

    public Cantidad(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, null, codigoEspecial, ayuda);
    }
}
