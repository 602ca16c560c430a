/*
 * Regression checks on three screens, each starting from an enc1 session. The first checks the QR
 * establishment check in MainActivity. The second checks a long press on a filtered row of the
 * main list. The third checks the flow detail dialog of EncuestaActivity for an informant created
 * directly through the entity. Each test drives the activity through menu items and dialog clicks,
 * then reads the resulting dialog message or started intent.
 */
package bo.gob.ine.sice.eh2016;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import bo.gob.ine.sice.eh2016.adaptadores.MainAdapter;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Informante;
import bo.gob.ine.sice.eh2016.entidades.Usuario;

/** Tres deslices del primer commit. */
public class DeslicesTest extends PruebaBase {

    /**
     * The session is opened before the activity is built, because MainActivity is set up against
     * the current user; setup() runs create through resume.
     */
    private MainActivity principal() throws Exception {
        sesion("enc1", "enc123");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void qrVerificaConElCodigoCompleto() throws Exception {
        MainActivity a = principal();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_verificar_establecimiento));
        // Item 0 of the chooser starts the scanner for a result; the test answers that intent with
        // a successful Barcode carrying the complete display value.
        shadowOf(dialogo()).clickOnItem(0);
        Intent qr = shadowOf(a).getNextStartedActivityForResult().intent;
        Barcode codigo = new Barcode();
        codigo.displayValue = "IPC-ALQ;90;1";
        shadowOf(a).receiveResult(qr, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", codigo));
        // The dialog text changes once the scanned value is processed, so the test waits for a
        // message about the establishment before checking that the location was recorded.
        esperar(() -> mensaje(dialogo()).contains("stablecimiento"));
        assertTrue(mensaje(dialogo()), mensaje(dialogo()).contains("Se registró la ubicación"));
    }

    @Test
    public void pulsacionLargaTrasBuscar() throws Exception {
        MainActivity a = principal();
        ListView lista = a.findViewById(R.id.list_view);
        MainAdapter adapter = (MainAdapter) lista.getAdapter();
        adapter.getFilter().filter("UPM002");
        // Filtering completes later, hence the wait until only the UPM002 row remains; the long
        // press on filtered position 0 must open the dwellings list with IdUpm 2.
        esperar(() -> adapter.getCount() == 1);
        adapter.getView(0, null, lista).performLongClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ListadoViviendasActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("IdUpm", 0));
    }

    @Test
    public void flujoMuestraLaPreguntaDeOrigen() throws Exception {
        sesion("enc1", "enc123");
        // Alta como en EncuestaInicialActivity
        Informante inf = new Informante();
        inf.nuevo();
        inf.set_id_informante(new IdInformante(1, 0));
        inf.set_id_nivel(1);
        inf.set_id_upm(1);
        inf.set_id_usuario(Usuario.getUsuario());
        inf.set_codigo("1");
        // guardar receives the root parent (0,0) and returns the stored id; its assignment and
        // correlative, plus question 28 and row 1, form the IdEncuesta array.
        IdInformante id = inf.guardar(new IdInformante(0, 0));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EncuestaActivity.class)
                .putExtra("IdEncuesta", new int[]{id.id_asignacion, id.correlativo, 28, 1}).putExtra("IdNivel", 1);
        EncuestaActivity a = Robolectric.buildActivity(EncuestaActivity.class, i).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        // Item 1 of the info menu shows the flows; question 3 must be listed as the origin of
        // question 28.
        shadowOf(dialogo()).clickOnItem(1);
        esperar(() -> mensaje(dialogo()).startsWith("FLUJOS"));
        assertTrue(mensaje(dialogo()), mensaje(dialogo()).contains("ORIGEN: P03 (3)"));
    }
}
