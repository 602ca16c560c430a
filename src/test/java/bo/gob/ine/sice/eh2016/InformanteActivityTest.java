/*
 * Exercises InformanteActivity, the informant list for an assignment, level and parent, under an
 * enc1 session. Forms are created by filling EncuestaInicialActivity and clicking its save button,
 * while answers are written straight into enc_encuesta. Results are checked through the entities
 * and the intents each action starts. Context menu actions use RoboMenuItems carrying a list
 * position. Bluetooth transfers run over shadowed sockets, with Adaptador capturing the app's
 * listening socket.
 */
package bo.gob.ine.sice.eh2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import bo.gob.ine.sice.eh2016.entidades.Encuesta;
import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.entidades.IdEncuesta;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Informante;
import bo.gob.ine.sice.eh2016.entidades.Usuario;

public class InformanteActivityTest extends PruebaBase {

    /**
     * Root parent (0,0), used for level-1 establishments.
     */
    private static final IdInformante RAIZ = new IdInformante(0, 0);

    // Listado de la asignacion (su UPM tiene el mismo numero) en el nivel, bajo el padre
    private static InformanteActivity lista(int asig, int nivel, IdInformante padre) {
        // Assignment and UPM share the number here: lista(2,1,RAIZ) lists level 1 of assignment 2
        // in UPM 2, and the parent travels as an int array.
        Intent i = new Intent().putExtra("IdAsignacion", asig).putExtra("IdUpm", asig).putExtra("IdNivel", nivel).putExtra("IdPadre", padre.toArray());
        return Robolectric.buildActivity(InformanteActivity.class, i).setup().get();
    }

    // Pantalla inicial: llena sus campos, pulsa Guardar y devuelve la pantalla que abre
    private static Intent guardar(Intent i, String... textos) {
        EncuestaInicialActivity e = Robolectric.buildActivity(EncuestaInicialActivity.class, i).setup().get();
        ViewGroup l = e.findViewById(R.id.layout_inicial);
        // Text k goes into the first EditText of child k of the initial layout; if fewer texts are
        // given, the remaining fields stay empty.
        for (int k = 0; k < textos.length; k++) buscar(l.getChildAt(k), EditText.class).setText(textos[k]);
        ((ViewGroup) l.getParent().getParent()).getChildAt(1).performClick();
        return shadowOf(e).getNextStartedActivity();
    }

    private static Intent alta(int asig, String... textos) {
        // Correlative 0 asks for a new level-1 informant under the root, and each call takes the
        // next correlative, so two calls give (2,1) and (2,2).
        return guardar(new Intent().putExtra("IdInformante", new int[]{asig, 0}).putExtra("IdNivel", 1).putExtra("IdPadre", RAIZ.toArray()), textos);
    }

    /**
     * Writes row 1 of question preg directly, with the same text as code and answer, without
     * passing through the survey screen or its rules.
     */
    private static void respuesta(int asig, int corr, int preg, String cod) {
        Encuesta e = new Encuesta();
        e.nuevo();
        e.set_id_encuesta(new IdEncuesta(asig, corr, preg, 1));
        e.set_codigo_respuesta(cod);
        e.set_respuesta(cod);
        e.guardar();
    }

    // Espera el dialogo con ese texto
    private static RoboMenuItem fila(int id, final int pos) {
        // Menu item whose menu info points at list position pos, so the context handlers act on
        // that row as after a long press.
        return new RoboMenuItem(id) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, pos, 0);
            }
        };
    }

    private static int usuario(int asig, int corr) {
        Informante i = new Informante();
        i.abrir(new IdInformante(asig, corr));
        return i.get_id_usuario();
    }

    /**
     * Asserts that the next started activity is of class c and returns its int array extra as
     * text, e.g. '[2, 1, 3, 1]'.
     */
    private static String abre(android.app.Activity a, Class<?> c, String extra) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Arrays.toString(i.getIntArrayExtra(extra));
    }

    @Test
    public void listadoDetallesConsistenciasYBorrado() throws Exception {
        sesion("enc1", "enc123");
        alta(2, "Tienda", "Calle 1");
        alta(2, "Kiosco", "Calle 2");
        // A P04 of 150 on Tienda breaks the 100-room rule, which the consistency list must show as
        // its one entry.
        respuesta(2, 1, 4, "150");
        InformanteActivity a = lista(2, 1, RAIZ);
        ListView l = a.findViewById(R.id.list_view);
        assertEquals(2, l.getAdapter().getCount());

        // Area details count both forms as elaborated, and row 1 details show Kiosco with
        // correlative and folio 2.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_detalles_area_censal));
        String m = mensaje(dialogo());
        assertTrue(m, m.contains("CODIGO: UPM002") && m.contains("B. ELABORADAS: 2"));
        a.onContextItemSelected(fila(R.id.action_detalles, 1));
        m = mensaje(dialogo());
        assertTrue(m, m.contains("ASIG-CORR: 2-2") && m.contains("FOLIO: 2") && m.contains("DESC: Kiosco Calle 2"));

        a.onContextItemSelected(fila(R.id.action_consistencias, 0));
        Intent i = shadowOf(a).getNextStartedActivity();
        ConsistenciaActivity c = Robolectric.buildActivity(ConsistenciaActivity.class, i).setup().get();
        ListView lc = c.findViewById(R.id.list_view);
        assertEquals(1, lc.getAdapter().getCount());
        assertTrue(lc.getAdapter().getItem(0).toString().contains("No puede alquilar más de 100 ambientes"));

        // After confirmation, delete removes every form of assignment 2; a second delete only
        // reports that none remain.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_borrar));
        aceptar(dialogo());
        assertEquals(0, Informante.contarBoletas(2));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_borrar));
        ver("No hay boletas");
    }

    @Test
    public void miembrosAltaOrdenYEdicion() throws Exception {
        sesion("enc1", "enc123");
        alta(2, "Tienda", "Calle 1");
        IdInformante b = new IdInformante(2, 1);
        InformanteActivity a = lista(2, 2, b);
        // Each add opens the initial screen for a new informant under (2,1), and saving it opens
        // question 23.
        for (String n : new String[]{"Ana", "Eva", "Luz"}) {
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals("[2, 0]", Arrays.toString(i.getIntArrayExtra("IdInformante")));
            assertEquals("[2, 1]", Arrays.toString(i.getIntArrayExtra("IdPadre")));
            assertEquals(23, guardar(i, n).getIntArrayExtra("IdEncuesta")[2]);
        }
        assertEquals("{20002=1 - Ana, 20003=2 - Eva, 20004=3 - Luz}", Informante.getRespuestas(b).toString());
        assertEquals("Luz", Encuesta.obtenerValor(new IdInformante(2, 4), "S01", 1));

        a = lista(2, 2, b);
        assertEquals(3, ((ListView) a.findViewById(R.id.list_view)).getAdapter().getCount());
        // Trace from Ana, Eva, Luz: up on row 2 gives Ana, Luz, Eva; up on row 1 gives Luz, Ana,
        // Eva; down on row 0 gives Ana, Luz, Eva.
        a.onContextItemSelected(fila(R.id.action_subir, 2));
        a.onContextItemSelected(fila(R.id.action_subir, 1));
        a.onContextItemSelected(fila(R.id.action_bajar, 0));
        assertEquals("{20002=1 - Ana, 20004=2 - Luz, 20003=3 - Eva}", Informante.getRespuestas(b).toString());
        // Down on row 1 moves Luz back, restoring creation order.
        a.onContextItemSelected(fila(R.id.action_bajar, 1));
        assertEquals("{20002=1 - Ana, 20003=2 - Eva, 20004=3 - Luz}", Informante.getRespuestas(b).toString());
        // Deslizar una fila a la izquierda la sube y a la derecha la baja
        ListView lv = a.findViewById(R.id.list_view);
        // Row 2 is Luz, so swiping left gives Ana, Luz, Eva; swiping row 1 right then restores
        // Ana, Eva, Luz.
        deslizar(lv.getAdapter().getView(2, null, lv), -200);
        assertEquals("{20002=1 - Ana, 20004=2 - Luz, 20003=3 - Eva}", Informante.getRespuestas(b).toString());
        deslizar(lv.getAdapter().getView(1, null, lv), 200);
        assertEquals("{20002=1 - Ana, 20003=2 - Eva, 20004=3 - Luz}", Informante.getRespuestas(b).toString());

        a.onContextItemSelected(fila(R.id.action_editar, 0));
        guardar(shadowOf(a).getNextStartedActivity(), "Ana Rosa");
        assertTrue(Informante.getRespuestas(b).containsValue("1 - Ana Rosa"));
        Informante eva = new Informante();
        eva.abrir(new IdInformante(2, 3));
        // Once Eva (row 1) is concluded, editing her asks for a code: 1234 is rejected and 4321
        // reopens her initial screen.
        assertEquals("", eva.concluir("S01"));
        a.onContextItemSelected(fila(R.id.action_editar, 1));
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE, "1234");
        ver("Código incorrecto");
        a.onContextItemSelected(fila(R.id.action_editar, 1));
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE, "4321");
        assertEquals("[2, 3]", abre(a, EncuestaInicialActivity.class, "IdInformante"));
        // With the assignment marked CONCLUIDO in ope_asignacion, editing is refused with a
        // message about the monitor closing it.
        EntidadId.conn.execSQL("UPDATE ope_asignacion SET apiestado = 'CONCLUIDO' WHERE id_asignacion = 2");
        a.onContextItemSelected(fila(R.id.action_editar, 1));
        ver("cerrada por el monitor");
    }

    @Test
    public void continuarYResumen() throws Exception {
        sesion("enc1", "enc123");
        alta(2, "Tienda", "Calle 1");
        InformanteActivity a = lista(2, 1, RAIZ);
        // Without a close answer, clicking the row continues the survey at question 3 row 1. Once
        // P28 is stored, the same click opens the summary instead, with three rows.
        a.onItemClick(0);
        assertEquals("[2, 1, 3, 1]", abre(a, EncuestaActivity.class, "IdEncuesta"));
        respuesta(2, 1, 28, "1");
        a.onItemClick(0);
        Intent i = shadowOf(a).getNextStartedActivity();
        ResumenActivity r = Robolectric.buildActivity(ResumenActivity.class, i).setup().get();
        ListView l = r.findViewById(R.id.list_view);
        assertEquals(3, l.getAdapter().getCount());
        assertTrue(l.getAdapter().getItem(0).toString().contains("Tienda"));
        Informante b = new Informante();
        b.abrir(new IdInformante(2, 1));
        // Concluding the form at Z01 blocks adding members under it.
        b.concluir("Z01");
        lista(2, 2, new IdInformante(2, 1)).onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        ver("La boleta fue concluída");
    }

    @Test
    public void reasignarBoleta() throws Exception {
        sesion("enc1", "enc123");
        alta(2, "Tienda", "Calle 1");
        lista(2, 1, RAIZ).onContextItemSelected(fila(R.id.action_editar, 0));
        // Item 2 of the edit dialog reassigns the form to user 3, and the description then names
        // enc2.
        shadowOf(dialogo()).clickOnItem(2);
        Informante i = new Informante();
        i.abrir(new IdInformante(2, 1));
        assertEquals(3, (int) i.get_id_usuario());
        assertEquals("Tienda Calle 1 - enc2 - VARON: NO", i.get_descripcion());
    }

    @Test
    public void importarAnterioresYDuplicados() throws Exception {
        sesion("enc1", "enc123");
        // Alojamiento ya se trajo, con el codigo 1 que Tienda tambien trae
        EntidadId.conn.execSQL("INSERT INTO enc_informante (id_asignacion, correlativo, id_nivel, id_upm, id_usuario, codigo, descripcion, id_asignacion_anterior, correlativo_anterior) VALUES (1, 1, 1, 1, 1, '1', 'Alojamiento', 90, 2)");
        final InformanteActivity a = lista(1, 1, RAIZ);
        // Opening the list offers the import of earlier forms. After accepting, the list reaches
        // two rows and a toast reports code 1 as duplicated.
        aceptar(dialogo());
        esperar(() -> ((ListView) a.findViewById(R.id.list_view)).getAdapter().getCount() == 2);
        assertEquals("Códigos duplicados: 1", ShadowToast.getTextOfLatestToast());
        // The imported form (1,2) brings two members, (1,3) and (1,4), and their answers; no
        // informant (1,5) is created.
        assertEquals("{10003=1 - Carlos Pérez, 10004=2 - María López}", Informante.getRespuestas(new IdInformante(1, 2)).toString());
        assertEquals("1500.00", Encuesta.obtenerValor(new IdInformante(1, 2), "P05", 1));
        assertEquals("45", Encuesta.obtenerValor(new IdInformante(1, 3), "S03", 1));
        assertFalse(new Informante().abrir(new IdInformante(1, 5)));
        // With dialogs reset, reopening the list shows no dialog, so the import is not offered
        // again.
        ShadowAlertDialog.reset();
        lista(1, 1, RAIZ);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // La prueba toma el socket de escucha que la app abre
    @Implements(BluetoothAdapter.class)
    public static class Adaptador extends ShadowBluetoothAdapter {
        /**
         * Static so the test can read the socket after the app opens it; it is cleared before a
         * receive so the wait sees the new one.
         */
        static BluetoothServerSocket servidor;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String nombre, UUID uuid) throws IOException {
            return servidor = super.listenUsingRfcommWithServiceRecord(nombre, uuid);
        }
    }

    @Test
    @Config(shadows = Adaptador.class)
    public void enviarYRecibirPorBluetooth() throws Exception {
        String mac = "00:11:22:33:44:55";
        leer(HOST + "c_export/autenticar?login=enc2&password=enc234&serie=" + mac);
        sesion("enc1", "enc123");
        alta(2, "Tienda", "Calle 1");
        alta(2, "Kiosco", "Calle 2");
        guardar(new Intent().putExtra("IdInformante", new int[]{2, 0}).putExtra("IdNivel", 2).putExtra("IdPadre", new int[]{2, 1}), "Ana");
        alta(1, "Otro", "Calle 3");
        InformanteActivity a = lista(2, 1, RAIZ);
        // With Bluetooth off, receiving only asks the user to enable it.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_recibir));
        ver("Active el Bluetooth");
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothSocket cli = ad.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The peer's 'Ok' reply is queued on the client socket before the send starts.
        new DataOutputStream(shadowOf(cli).getInputStreamFeeder()).writeUTF("Ok");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_enviar));
        shadowOf(dialogo()).clickOnItem(1);
        DataInputStream in = new DataInputStream(shadowOf(cli).getOutputStreamSink());
        // Wire format: a UTF id string (empty for this send), a long length, then that many zip
        // bytes, kept for the later receive.
        assertEquals("", in.readUTF());
        byte[] zip = new byte[(int) in.readLong()];
        in.readFully(zip);
        ver("Se envió");
        // After sending, delete is refused while editing row 0 still opens the initial screen.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_borrar));
        ver("Ya envió las boletas");
        a.onContextItemSelected(fila(R.id.action_editar, 0));
        assertEquals("[2, 1]", abre(a, EncuestaInicialActivity.class, "IdInformante"));
        // Un residente seleccionado pasa a enc2 cuando su dispositivo confirma
        InformanteActivity m = lista(2, 2, new IdInformante(2, 1));
        // Selection mode plus a click on row 0 marks Ana (2,3).
        m.onOptionsItemSelected(new RoboMenuItem(R.id.action_seleccionar));
        m.onItemClick(0);
        // Resets the shadowed devices so the same address yields a fresh socket for the second
        // send.
        ShadowBluetoothDevice.reset();
        cli = ad.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID());
        new DataOutputStream(shadowOf(cli).getInputStreamFeeder()).writeUTF("Ok");
        m.onOptionsItemSelected(new RoboMenuItem(R.id.action_enviar));
        // Item 1 of the user dialog targets user 3; the ids sent are '2,3', and Ana belongs to
        // user 3 once the peer replies Ok.
        shadowOf(ver("Usuario")).clickOnItem(1);
        in = new DataInputStream(shadowOf(cli).getOutputStreamSink());
        String ids = in.readUTF();
        assertEquals("2,3", ids);
        in.readFully(new byte[(int) in.readLong()]);
        ver("Se envió");
        assertEquals(3, usuario(2, 3));

        // El otro dispositivo, de enc2: sin esas boletas y con una propia
        EntidadId.conn.execSQL("DELETE FROM enc_informante");
        EntidadId.conn.execSQL("DELETE FROM enc_encuesta");
        alta(1, "Propia", "Calle 9");
        Adaptador.servidor = null;
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_recibir));
        esperar(() -> Adaptador.servidor != null);
        BluetoothSocket srv = shadowOf(Adaptador.servidor).deviceConnected(ad.getRemoteDevice(mac));
        DataOutputStream out = new DataOutputStream(shadowOf(srv).getInputStreamFeeder());
        // The receive runs as enc2, while the stream replays the ids and zip captured from the
        // selection send.
        Usuario.autenticar("enc2", "enc234");
        out.writeUTF(ids);
        out.writeLong(zip.length);
        out.write(zip);
        // The receiver answers Ok after reading the data.
        assertEquals("Ok", new DataInputStream(shadowOf(srv).getOutputStreamSink()).readUTF());
        ver("Se recibió");
        // After the receive, assignment 2 has two forms, Ana is the only member, Kiosco keeps its
        // answers, and Ana stays with user 3 while Tienda stays with user 1. The local form (1,1)
        // keeps its own description.
        assertEquals(2, ((ListView) a.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals("{20003=1 - Ana}", Informante.getRespuestas(new IdInformante(2, 1)).toString());
        assertEquals("Kiosco", Encuesta.obtenerValor(new IdInformante(2, 2), "P01", 1));
        assertEquals(3, usuario(2, 3));
        assertEquals(1, usuario(2, 1));
        Informante i = new Informante();
        i.abrir(new IdInformante(1, 1));
        assertEquals("Propia Calle 9", i.get_descripcion());
    }
}
