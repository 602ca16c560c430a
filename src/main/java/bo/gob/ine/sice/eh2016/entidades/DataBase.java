/*
 * Manages the one SQLite file used by every entity: conectar opens it, builds the schema from the
 * esquema.sql asset when needed and stores the handle in EntidadId.conn. copiarZip merges a zipped
 * database into it through an attached schema named imp, and backupActivos copies an informant
 * tree or a whole UPM into a new cache file attached as bak, then zips it into Parametros.DIR_BAK.
 */
package bo.gob.ine.sice.eh2016.entidades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import bo.gob.ine.sice.eh2016.MyApplication;
import bo.gob.ine.sice.eh2016.herramientas.Movil;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

/**
 * Archivo SQLite unico de la aplicacion.
 */
public class DataBase {

    private static final String NOMBRE = "ipcalq.db";

    public static String getFilePathDB() {
        return MyApplication.getContext().getDatabasePath(NOMBRE).getAbsolutePath();
    }

    // Abre (o reabre si el archivo cambio o no existe) la base; crea el esquema si esta vacia
    public static SQLiteDatabase conectar() {
        File f = new File(getFilePathDB());
        SQLiteDatabase db = EntidadId.conn;
        // Reuse only when the shared handle is open and points to this same path; a deleted or
        // moved file forces a reopen.
        if (db != null && db.isOpen() && f.exists() && f.getPath().equals(db.getPath())) {
            return db;
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        f.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(f, null);
        // The schema counts as present only when enc_informante exists; otherwise the whole script
        // runs.
        Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE name = 'enc_informante'", null);
        c.moveToFirst();
        boolean nueva = c.getInt(0) == 0;
        c.close();
        if (nueva) {
            db.beginTransaction();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(MyApplication.getContext().getAssets().open("esquema.sql"), "UTF-8"));
                StringBuilder sql = new StringBuilder();
                String linea;
                // A statement runs when a line ends in ';', so it may span several lines; lines
                // starting with "--" are skipped.
                while ((linea = br.readLine()) != null) {
                    if (linea.trim().startsWith("--")) {
                        continue;
                    }
                    sql.append(linea).append('\n');
                    if (linea.trim().endsWith(";")) {
                        db.execSQL(sql.toString());
                        sql.setLength(0);
                    }
                }
                br.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // endTransaction then rolls back a partial schema, since success was never set.
                throw new RuntimeException(e);
            } finally {
                db.endTransaction();
            }
        }
        EntidadId.conn = db;
        return db;
    }

    private static ArrayList<String> columnas(SQLiteDatabase db, String esquema, String tabla) {
        ArrayList<String> res = new ArrayList<>();
        // Names come from column 1 and are quoted, matching the quoting used on both sides in
        // copiarZip; a missing table gives an empty list.
        Cursor c = db.rawQuery("PRAGMA " + esquema + ".table_info(\"" + tabla + "\")", null);
        while (c.moveToNext()) {
            res.add("\"" + c.getString(1) + "\"");
        }
        c.close();
        return res;
    }

    // Copia cada tabla del SQLite dentro del zip por las columnas comunes
    public static void copiarZip(String rutaZip, boolean reemplazar) throws Exception {
        File tmp = File.createTempFile("imp", ".db", MyApplication.getContext().getCacheDir());
        ZipInputStream zis = new ZipInputStream(new FileInputStream(rutaZip));
        // Only the first non-directory entry is extracted and attached.
        ZipEntry entrada = zis.getNextEntry();
        while (entrada != null && entrada.isDirectory()) {
            entrada = zis.getNextEntry();
        }
        if (entrada == null) {
            zis.close();
            throw new Exception("El archivo no contiene datos.");
        }
        Movil.volcar(zis, new FileOutputStream(tmp)).close();

        SQLiteDatabase db = conectar();
        // ATTACH precedes the transaction; DETACH and deletion of the temp file sit in a finally
        // so they happen even when the copy fails.
        db.execSQL("ATTACH DATABASE ? AS imp", new Object[]{tmp.getPath()});
        try {
            db.beginTransaction();
            try {
                Cursor c = db.rawQuery("SELECT name, sql FROM imp.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
                while (c.moveToNext()) {
                    String tabla = "\"" + c.getString(0) + "\"";
                    ArrayList<String> cols = columnas(db, "main", c.getString(0));
                    // A table missing in main is created with the imported CREATE statement.
                    if (cols.isEmpty()) {
                        db.execSQL(c.getString(1));
                        cols = columnas(db, "main", c.getString(0));
                    }
                    // Only shared columns are copied, e.g. main (a,b,c) and imp (b,c,d) copy b and
                    // c.
                    cols.retainAll(columnas(db, "imp", c.getString(0)));
                    if (reemplazar) {
                        db.execSQL("DELETE FROM main." + tabla);
                    }
                    String lista = android.text.TextUtils.join(", ", cols);
                    // Imported rows overwrite existing rows with the same unique key; with
                    // reemplazar the table is emptied first.
                    db.execSQL("INSERT OR REPLACE INTO main." + tabla + " (" + lista + ") SELECT " + lista + " FROM imp." + tabla);
                }
                c.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.execSQL("DETACH DATABASE imp");
            tmp.delete();
        }
    }

    // Zip con la boleta (informante, descendientes y sus respuestas); ruta del zip o "Error:<msg>"
    public static String backupActivos(IdInformante id) {
        // idUpm matters only when id_asignacion is 0, so a real informant is unaffected by it
        // here.
        return backupActivos(id, 0);
    }

    // Con id (0,0), todas las boletas de idUpm
    public static String backupActivos(IdInformante id, int idUpm) {
        try {
            SQLiteDatabase db = conectar();
            File f = new File(MyApplication.getContext().getCacheDir(), NOMBRE);
            f.delete();
            SQLiteDatabase bak = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Only the two exported tables are created, from main's own CREATE statements, so
            // SELECT * lines up column for column.
            Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE type = 'table' AND name IN ('enc_informante', 'enc_encuesta')", null);
            while (c.moveToNext()) {
                bak.execSQL(c.getString(0));
            }
            c.close();
            bak.close();
            db.execSQL("ATTACH DATABASE ? AS bak", new Object[]{f.getPath()});
            try {
                for (String t : new String[]{"enc_informante", "enc_encuesta"}) {
                    // Rows are matched by id_asignacion * 10000 + correlativo, e.g. (5, 2) gives
                    // 50002. The recursive query starts from the given informant or, when
                    // id_asignacion is 0, from every level-1 informant of the UPM, then adds
                    // children linked by id_asignacion_padre and correlativo_padre.
                    db.execSQL("INSERT INTO bak." + t + " SELECT * FROM main." + t + " WHERE id_asignacion * 10000 + correlativo IN ("
                            + "WITH RECURSIVE b(a, c) AS (SELECT id_asignacion, correlativo FROM main.enc_informante WHERE id_asignacion = ? AND correlativo = ? "
                            + "OR ? = 0 AND id_nivel = 1 AND (id_upm = ? OR id_asignacion IN (SELECT id_asignacion FROM main.ope_asignacion WHERE id_upm = ?)) "
                            + "UNION SELECT i.id_asignacion, i.correlativo FROM main.enc_informante i JOIN b "
                            + "ON i.id_asignacion_padre = b.a AND i.correlativo_padre = b.c) SELECT a * 10000 + c FROM b)",
                            new Object[]{id.id_asignacion, id.correlativo, id.id_asignacion, idUpm, idUpm});
                }
            } finally {
                db.execSQL("DETACH DATABASE bak");
            }
            String nombre = "ipcalq_" + id.id_asignacion + "_" + id.correlativo + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".zip";
            // On a null from zippea the uncompressed copy stays in the cache until the next call
            // deletes it.
            if (Movil.zippea(Parametros.DIR_BAK, f.getPath(), nombre, "") == null) {
                return "Error:No se pudo comprimir la boleta.";
            }
            f.delete();
            return new File(Parametros.DIR_BAK, nombre).getAbsolutePath();
        } catch (Exception e) {
            // Failures come back as "Error:" plus the message instead of being thrown.
            return "Error:" + e.getMessage();
        }
    }
}
