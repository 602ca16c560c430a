/*
 * Fecha with two spinners, hours 00 to 23 and minutes 00 to 59, joined by ":" as in "07:45".
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;

public class HoraMinuto extends Fecha {

    public HoraMinuto(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, codigoEspecial, ayuda, ":", 0, 23, 0, 59);
    }
}
