/*
 * Tests the survey engine against seed data by chaining three helpers. preparar opens the enc1
 * session and calls updateRegla on Flujo, Regla and Pregunta, then creates an informant at a given
 * level under a parent. responder stores an answer as a new or edited Encuesta row, and sig asks
 * Flujo.siguiente for the next question and row. The tests then check navigation through siguiente
 * and anterior, along with what isValid and evaluar return.
 */
package bo.gob.ine.sice.eh2016.entidades;

import static org.junit.Assert.*;

import org.junit.Test;

import bo.gob.ine.sice.eh2016.PruebaBase;

/** Flujo, validacion y evaluacion de reglas sobre la boleta de la semilla. */
public class MotorEncuestaTest extends PruebaBase {

    // Sesion de enc1 con las reglas en '|' como tras la descarga; informante nuevo de la asignacion 1
    static IdInformante preparar(IdInformante padre, int nivel) throws Exception {
        // Login and rule refresh run only while no user is logged in, so later calls in the same
        // run reuse them.
        if (Usuario.getLogin() == null) {
            sesion("enc1", "enc123");
            new Flujo().updateRegla();
            new Regla().updateRegla();
            new Pregunta().updateRegla();
        }
        Informante i = new Informante();
        i.nuevo();
        // Callers use the id returned by guardar, not the (1, 0) set here.
        i.set_id_informante(new IdInformante(1, 0));
        i.set_id_nivel(nivel);
        return i.guardar(padre);
    }

    // Respuesta como la guarda EncuestaActivity; idLast -1 como en anterior()
    static void responder(IdInformante i, int pregunta, int fila, String codigo, int idLast) {
        Encuesta e = new Encuesta();
        IdEncuesta id = new IdEncuesta(i.id_asignacion, i.correlativo, pregunta, fila);
        // If a row already exists for this question and row, it is edited rather than added a
        // second time.
        if (e.abrir(id.where(), null)) {
            e.editar();
        } else {
            e.nuevo();
            e.set_id_encuesta(id);
        }
        e.set_codigo_respuesta(codigo);
        e.set_respuesta(codigo);
        // An idLast of 0 uses plain guardar; any other value, such as -1, is passed to
        // guardar(int).
        if (idLast == 0) e.guardar(); else e.guardar(idLast);
        e.free();
    }

    /**
     * Both the question and the row are returned so tests can compare them in one assertion.
     */
    static int[] sig(IdInformante i, int pregunta) {
        Siguiente s = new Flujo().siguiente(i, pregunta);
        return new int[]{s.idSiguiente, s.fila};
    }

    @Test
    public void flujoConReglaBucleYFin() throws Exception {
        IdInformante b = preparar(new IdInformante(0, 0), 1);
        responder(b, 3, 1, "1", 0);
        assertArrayEquals(new int[]{4, 1}, sig(b, 3));
        responder(b, 3, 1, "2", 0);
        // Changing the P03 answer to 2 moves the next step from P04 to P28.
        assertArrayEquals(new int[]{28, 1}, sig(b, 3));
        // P19 se repite por cada ambiente de P18, luego sigue P20; sin ambientes se salta
        responder(b, 18, 1, "2", 0);
        assertArrayEquals(new int[]{19, 1}, sig(b, 18));
        responder(b, 19, 1, "Sala", 0);
        // With two rooms in P18, P19 row 1 leads to row 2, and row 2 leads on to P20.
        assertArrayEquals(new int[]{19, 2}, sig(b, 19));
        responder(b, 19, 2, "Cocina", 0);
        assertArrayEquals(new int[]{20, 1}, sig(b, 19));
        responder(b, 18, 1, "0", 0);
        assertArrayEquals(new int[]{20, 1}, sig(b, 18));
        assertEquals(22, sig(b, 21)[0]);
        // Miembro: empieza en S01 y tras S06 termina (-2)
        IdInformante m = preparar(b, 2);
        assertEquals(22, sig(m, 0)[0]);
        assertEquals(-2, sig(m, 27)[0]);
        // anterior salta lo guardado con -1 al retroceder
        responder(m, 22, 1, "Ana", 0);
        responder(m, 24, 1, "5", 0);
        responder(m, 24, 1, "5", -1);
        // After P24 is saved with -1, anterior lands on P22 row 1; once P22 is also saved with -1,
        // it returns {0, 1}.
        assertArrayEquals(new int[]{22, 1}, new Flujo().anterior(m));
        responder(m, 22, 1, "Ana", -1);
        assertArrayEquals(new int[]{0, 1}, new Flujo().anterior(m));
    }

    @Test
    public void validaYEvaluaReglas() throws Exception {
        IdInformante b = preparar(new IdInformante(0, 0), 1);
        Encuesta e = new Encuesta();
        e.nuevo();
        e.set_id_encuesta(new IdEncuesta(b.id_asignacion, b.correlativo, 4, 1));
        assertEquals("Ok", e.isValid("P04", "10", "10", false));
        assertEquals("Error:No puede alquilar más de 100 ambientes", e.isValid("P04", "150", "150", false));
        String alerta = e.isValid("P04", "50", "50", false);
        assertFalse(alerta.startsWith("Error:"));
        assertEquals("Más de 20 ambientes: verifique el dato", alerta.substring(6));
        assertTrue(e.isValid("P04", "-1", "", false).startsWith("Error:"));
        // P10 = P05 * 12 en postfijo; comparaciones y division entre 0
        responder(b, 5, 1, "1500", 0);
        Pregunta p = new Pregunta();
        p.abrir(10);
        // The P05 answer of 1500 times 12 gives 18000.
        assertEquals(18000f, Encuesta.evaluar(p.get_rpn_formula(), b, 1, null, null, null), 0);
        assertEquals(1f, Encuesta.evaluar("P05|1000|>|P04|3|==|||", b, 1, null, null, null), 0);
        // Division by zero is expected to yield 0.
        assertEquals(0f, Encuesta.evaluar("P05|0|/", b, 1, null, null, null), 0);
    }
}
