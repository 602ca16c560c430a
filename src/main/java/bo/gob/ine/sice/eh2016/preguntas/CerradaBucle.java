/*
 * A CerradaInformante whose options come from a Long-keyed map of rows; it passes every argument
 * straight through and adds no behaviour.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;

import java.util.Map;

public class CerradaBucle extends CerradaInformante {

    public CerradaBucle(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Map<Long, String> filas, String codigoEspecifique, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, filas, codigoEspecifique, codigoEspecial, ayuda);
    }
}
