package bo.gob.ine.sice.eh2016.herramientas;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.text.Html;

import bo.gob.ine.sice.eh2016.entidades.DataBase;
import bo.gob.ine.sice.eh2016.entidades.EntidadId;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Usuario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Envio y recepcion de boletas entre dos dispositivos por Bluetooth. Se envia
 * writeUTF(ids) + writeLong(largo) + los bytes del zip, y el receptor confirma con writeUTF("Ok").
 * Los residentes de ids ("asig,corr;...") quedan delegados al usuario que los recibe.
 */
public class ActionBarActivityBluetooth extends ActionBarActivityProcess {
    private static final UUID SICE_UUID = UUID.fromString("5f1c6a52-2a4e-4b8e-9d3f-1c2b7e0a9d41");
    public int idUpm;

    // Copia de la boleta y sus descendientes (con (0,0), las boletas de idUpm); devuelve el nombre del zip dentro de DIR_BAK
    public String backup(IdInformante boleta, int nivel) {
        String ruta = DataBase.backupActivos(boleta, idUpm);
        String nombre = boleta.id_asignacion + "_" + boleta.correlativo + "_" + nivel + ".zip";
        File file = new File(Parametros.DIR_BAK + nombre);
        file.delete();
        return new File(ruta).renameTo(file) ? nombre : null;
    }

    private static BluetoothAdapter adaptador() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new Exception("Active el Bluetooth.");
        adapter.cancelDiscovery();
        return adapter;
    }

    // Los informantes de ids ("asig,corr;...", o "" para ninguno) pasan al usuario
    private static void delegar(String ids, int usuario) {
        for (String id : ids.isEmpty() ? new String[0] : ids.split(";")) {
            String[] llave = id.split(",");
            EntidadId.conn.execSQL("UPDATE enc_informante SET id_usuario = ? WHERE id_asignacion = ? AND correlativo = ?",
                    new Object[]{usuario, llave[0], llave[1]});
        }
    }

    // Espera un envio (2 minutos como maximo) y lo agrega a la base local
    public class BluetoothServer extends Tarea<Void> {
        String proceso(Void[] params) throws Exception {
            BluetoothServerSocket server = adaptador().listenUsingRfcommWithServiceRecord("SICE", SICE_UUID);
            BluetoothSocket socket;
            try {
                socket = server.accept(120000);
            } finally {
                server.close();
            }
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                String ids = in.readUTF();
                long largo = in.readLong();
                String zip = Parametros.DIR_TEMP + "bluetooth.zip";
                new File(Parametros.DIR_TEMP).mkdirs();
                OutputStream out = new FileOutputStream(zip);
                byte[] buffer = new byte[8192];
                int n;
                while (largo > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, largo))) > 0) {
                    out.write(buffer, 0, n);
                    largo -= n;
                }
                out.close();
                new DataOutputStream(socket.getOutputStream()).writeUTF("Ok");
                DataBase.copiarZip(zip, false);
                delegar(ids, Usuario.getUsuario());
            } finally {
                socket.close();
            }
            return "Ok";
        }

        void ok() {
            informationMessage(null, "Bluetooth", Html.fromHtml("Se recibió la información."));
            llamarMetodo("cargarListado");
        }
    }

    // params: id del usuario destino, ruta del zip y, opcional, los ids "asig,corr;..."
    public class BluetoothClient extends Tarea<String> {
        String proceso(String[] params) throws Exception {
            String mac = Usuario.getSerie(Integer.parseInt(params[0]));
            BluetoothSocket socket = adaptador().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SICE_UUID);
            try {
                socket.connect();
                File file = new File(params[1]);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                String ids = params.length > 2 && params[2] != null ? params[2] : "";
                out.writeUTF(ids);
                out.writeLong(file.length());
                Movil.volcar(new FileInputStream(file), out).flush();
                new DataInputStream(socket.getInputStream()).readUTF();
                delegar(ids, Integer.parseInt(params[0]));
            } finally {
                socket.close();
            }
            return "Ok";
        }

        void ok() {
            informationMessage(null, "Bluetooth", Html.fromHtml("Se envió la información."));
        }
    }
}
