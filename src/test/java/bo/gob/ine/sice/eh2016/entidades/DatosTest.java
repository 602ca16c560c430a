/*
 * Tests the data layer without screens: logging in and out, loading downloaded or backed-up zips
 * into the local database, and the informant tree with its conclusion rules. Informants are built
 * and answered with preparar and responder from MotorEncuestaTest, and rows are counted with
 * contar.
 */
package bo.gob.ine.sice.eh2016.entidades;

import static bo.gob.ine.sice.eh2016.entidades.MotorEncuestaTest.preparar;
import static bo.gob.ine.sice.eh2016.entidades.MotorEncuestaTest.responder;
import static org.junit.Assert.*;

import org.junit.Test;

import bo.gob.ine.sice.eh2016.PruebaBase;

/** Sesion, copia de zips a la base e informantes. */
public class DatosTest extends PruebaBase {

    /**
     * where is pasted as raw SQL, so "1" counts every row of the table.
     */
    static int contar(String tabla, String where) {
        return Encuesta.entero("SELECT COUNT(*) FROM " + tabla + " WHERE " + where);
    }

    @Test
    public void sesion() throws Exception {
        assertNull(Usuario.getLogin());
        sesion("enc1", "enc123");
        Usuario.cerrarSesion();
        assertNull(Usuario.getLogin());
        assertEquals("Contraseña incorrecta.", Usuario.autenticar("enc1", "mala"));
        assertNull(Usuario.getLogin());
        assertEquals("Ok", Usuario.autenticar("sup1", "sup123"));
        // Closing and reopening the connection still gives sup1, so the login is kept in the
        // database rather than only in memory.
        EntidadId.conn.close();
        DataBase.conectar();
        assertEquals("sup1", Usuario.getLogin());
    }

    @Test
    public void copiaZips() throws Exception {
        IdInformante b = preparar(new IdInformante(0, 0), 1);
        IdInformante m = preparar(b, 2);
        responder(b, 1, 1, "Tienda", 0);
        responder(m, 22, 1, "Ana", 0);
        EntidadId.conn.execSQL("INSERT INTO ope_asignacion (id_asignacion, id_usuario, id_upm) VALUES (99, 1, 1)");
        String asignacion = HOST + "c_export/asignacion?serie=" + Usuario.getSerie();
        descargar(asignacion);
        // The download replaces the assignments: row 99, added by hand, is gone and only the 2
        // server rows remain.
        assertEquals(0, contar("ope_asignacion", "id_asignacion = 99"));
        assertEquals(2, contar("ope_asignacion", "1"));
        assertEquals(2, contar("enc_encuesta", "1"));
        // Respaldo de la boleta: se borra y se recupera mezclando, sin tocar otra boleta
        String zip = DataBase.backupActivos(b);
        assertFalse(zip, zip.startsWith("Error:"));
        IdInformante otra = preparar(new IdInformante(0, 0), 1);
        EntidadId.conn.execSQL("DELETE FROM enc_encuesta");
        EntidadId.conn.execSQL("DELETE FROM enc_informante WHERE correlativo < 3");
        // false loads the backup by merging, so the two deleted informants return and the
        // informant created after the backup is kept, giving 3 rows.
        DataBase.copiarZip(zip, false);
        assertEquals(3, contar("enc_informante", "1"));
        assertEquals("Ana", Encuesta.obtenerValor(m, "S01", 1));
        assertEquals(1, contar("enc_informante", "correlativo = " + otra.correlativo));
    }

    @Test
    public void informantes() throws Exception {
        IdInformante b = preparar(new IdInformante(0, 0), 1);
        IdInformante m = preparar(b, 2);
        assertEquals(2, m.correlativo);
        assertEquals(b.correlativo, Informante.padre(m).correlativo);
        assertEquals(0, Informante.padre(b).id_asignacion);
        Informante i = new Informante();
        i.nuevo();
        i.set_id_informante(new IdInformante(1, 0));
        i.set_id_informante_padre(b);
        IdInformante t = i.guardar(m);
        assertEquals(b.correlativo, Informante.padre(t).correlativo);
        // concluir se bloquea mientras haya un miembro pendiente
        Informante boleta = new Informante();
        boleta.abrir(m);
        assertEquals("", boleta.concluir("S06"));
        boleta.abrir(b);
        // At this point the informant t is still pending, so concluding b returns that message and
        // the state stays ELABORADO until t is concluded.
        assertTrue(boleta.concluir("Z01").contains("1 informante(s) sin concluir"));
        assertEquals(Estado.ELABORADO, boleta.get_apiestado());
        boleta.abrir(t);
        boleta.concluir("S06");
        boleta.abrir(b);
        assertEquals("", boleta.concluir("Z01"));
        assertEquals(Estado.CONCLUIDO, boleta.get_apiestado());
    }
}
