/*
 * Cerrada variant that takes options keyed by Long, reaching the protected wildcard constructor
 * directly; the specify field and all answer handling are inherited.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;

import java.util.Map;

public class CerradaInformante extends Cerrada {

    public CerradaInformante(Context context, int idPregunta, Integer idSeccion, String cod, String texto, Map<Long, String> respuestas, String codigoEspecifique, Integer codigoEspecial, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, respuestas, codigoEspecifique, codigoEspecial, ayuda);
    }
}
