/*
 * Entity over seg_usuario plus static session helpers. The logged-in user's id is kept in shared
 * preferences under id_usuario, and login, project and role are read from seg_usuario by that id
 * on every call. Passwords are checked by hashing the UTF-8 text with SHA-256 into hex and
 * comparing it without regard to case. autenticar and autenticar_bak open a session, and
 * cerrarSesion removes it.
 */
package bo.gob.ine.sice.eh2016.entidades;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;

import bo.gob.ine.sice.eh2016.MyApplication;
import bo.gob.ine.sice.eh2016.herramientas.Movil;

/**
 * Usuario de seg_usuario. Los metodos estaticos describen la sesion (SharedPreferences).
 */
public class Usuario extends EntidadId {

    public Usuario() {
        super("seg_usuario");
    }

    private static SharedPreferences preferencias() {
        return MyApplication.getContext().getSharedPreferences("ipcalq.xml", Context.MODE_PRIVATE);
    }

    private static void abrirSesion(int idUsuario) {
        // commit writes synchronously, so the id is stored before the method returns.
        preferencias().edit().putInt("id_usuario", idUsuario).commit();
    }

    private static String dato(String columna, int idUsuario) {
        // The column name is concatenated into the SQL and only the id is bound. The private
        // callers pass fixed column names.
        return valor("SELECT " + columna + " FROM seg_usuario WHERE id_usuario = ?", String.valueOf(idUsuario));
    }

    private static String sha256(String texto) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(texto.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any exception yields an empty string instead of a hash.
            return "";
        }
    }

    public static int getUsuario() {
        // 0 means no session is open.
        return preferencias().getInt("id_usuario", 0);
    }

    public static String getLogin() {
        int id = getUsuario();
        // With no session, returns null without querying.
        return id == 0 ? null : getLogin(id);
    }

    public static String getLogin(int idUsuario) {
        return dato("login", idUsuario);
    }

    public static int getProyecto() {
        String res = dato("id_proyecto", getUsuario());
        // A missing user gives 0. Text that is not numeric would make parseInt throw.
        return res == null ? 0 : Integer.parseInt(res);
    }

    public static int getRol() {
        String res = dato("id_rol", getUsuario());
        return res == null ? 0 : Integer.parseInt(res);
    }

    // Serie de este dispositivo
    public static String getSerie() {
        // When Movil reports the emulator, the serial is a fixed prefix plus the session login.
        // Otherwise it is the Bluetooth MAC.
        return Movil.esEmuladorNox() ? "Nox_" + getLogin() : Movil.getMacBluetooth();
    }

    // Serie del dispositivo de otro usuario
    public static String getSerie(int idUsuario) {
        return dato("serie", idUsuario);
    }

    public static String autenticar(String login, String pass) {
        String res;
        Cursor cursor = conn.rawQuery("SELECT id_usuario, password FROM seg_usuario WHERE login = ?", new String[]{login});
        if (!cursor.moveToFirst()) {
            res = "El usuario no está registrado en el dispositivo.";
        } else if (!sha256(pass).equalsIgnoreCase(cursor.getString(1))) {
            res = "Contraseña incorrecta.";
        } else {
            abrirSesion(cursor.getInt(0));
            res = "Ok";
        }
        cursor.close();
        return res;
    }

    // Tras restaurar: el usuario de la sesion o el unico cuya contrasenia coincide
    public static String autenticar_bak(String pass) {
        // The stored password is lowercased to match the lowercase hex hash. "id_usuario = ? DESC"
        // puts the session user first, because a true comparison is 1.
        ArrayList<Map<String, Object>> lista = listar("SELECT id_usuario FROM seg_usuario WHERE lower(password) = ? ORDER BY id_usuario = ? DESC", sha256(pass), String.valueOf(getUsuario()));
        // A single match logs in. Several matches log in only when the first one is the session
        // user. For example, if users 4 and 9 share the password and the session is 9, this logs
        // in as 9; with no session it returns the ambiguity message.
        if (lista.size() == 1 || (lista.size() > 1 && (Integer) lista.get(0).get("id_usuario") == getUsuario())) {
            abrirSesion((Integer) lista.get(0).get("id_usuario"));
            return "Ok";
        }
        return lista.isEmpty() ? "Contraseña incorrecta." : "No se pudo identificar al usuario.";
    }

    public static boolean verifyPass(String pass) {
        // Compares against the session user's stored hash. With no session, the id is 0.
        return sha256(pass).equalsIgnoreCase(dato("password", getUsuario()));
    }

    // Contrasenia de un usuario registrado en el dispositivo, sin abrir sesion
    public static boolean verifyPass(String login, String pass) {
        return sha256(pass).equalsIgnoreCase(valor("SELECT password FROM seg_usuario WHERE login = ?", login));
    }

    public static void cerrarSesion() {
        preferencias().edit().remove("id_usuario").commit();
    }

    // Usuarios del proyecto salvo idUsuario (0 no excluye a nadie)
    public static Map<Integer, String> partners(int idUsuario) {
        // Limited to the session user's project. Each label joins nombre and paterno with a space,
        // with nulls as "".
        return opciones("SELECT id_usuario, ifnull(nombre, '') || ' ' || ifnull(paterno, '') FROM seg_usuario WHERE id_proyecto = ? AND id_usuario <> ? ORDER BY nombre, paterno",
                getProyecto(), idUsuario);
    }

    // Viviendas (informantes de nivel 1) de la UPM en el orden del listado
    public static ArrayList<Map<String, Object>> getUsuariosLV(int idUpm) {
        String upm = String.valueOf(idUpm);
        // Uses the same order as Informante.obtenerListado (orden_lv, then codigo as a number),
        // but without the extra columns that completar adds.
        return listar("SELECT id_asignacion, correlativo, codigo, descripcion, apiestado FROM enc_informante "
                + "WHERE id_nivel = 1 AND apiestado <> 'ANULADO' AND " + Informante.UPM + " "
                + "ORDER BY orden_lv, CAST(codigo AS INTEGER)", upm, upm);
    }

    public String get_nombre() {
        return filaActual.getString(filaActual.getColumnIndex("nombre"));
    }

    public String get_paterno() {
        return filaActual.getString(filaActual.getColumnIndex("paterno"));
    }
}
