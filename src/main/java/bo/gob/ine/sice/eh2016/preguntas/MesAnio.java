/*
 * Fecha with month 01 to 12 followed by year, newest first from next year down to 1900, joined by
 * "-".
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;

public class MesAnio extends Fecha {

    public MesAnio(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, codigoEspecial, ayuda, "-", 1, 12, ANIO + 1, 1900);
    }
}
