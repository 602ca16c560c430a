/*
 * Gives each table entity one row cursor and one pending set of values over the shared connection
 * conn, which DataBase.conectar opens when the class loads. A row is read with abrir; then nuevo
 * starts an insert, or editar targets an update using the rowid that abrir puts in column 0.
 * Setters fill filaNueva and guardar writes it. The static helpers run ad hoc queries and map
 * results to lists, maps or single values; free releases the cursor and pending values.
 */
package bo.gob.ine.sice.eh2016.entidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fila generica de una tabla: filaActual es la fila abierta y filaNueva los valores por guardar.
 */
public class EntidadId {

    /**
     * Shared by every entity and reassigned by DataBase.conectar whenever it reopens the file.
     */
    public static SQLiteDatabase conn;

    protected Cursor filaActual;
    protected ContentValues filaNueva;
    protected String tabla;
    protected String llave;
    // rowid de la fila que se actualiza; null para insertar
    protected Long filaId;

    static {
        if (conn == null) {
            DataBase.conectar();
        }
    }

    public EntidadId(String tabla) {
        // The key is "id_" plus the table name after its first underscore: enc_encuesta gives
        // id_encuesta; a name without '_' is kept whole, e.g. usuario gives id_usuario.
        this(tabla, "id_" + tabla.substring(tabla.indexOf('_') + 1));
    }

    public EntidadId(String tabla, String llave) {
        this.tabla = tabla;
        this.llave = llave;
    }

    public boolean abrir(Integer id) {
        // A null id opens nothing and returns false.
        return id != null && abrir(llave + " = ?", null, new String[]{String.valueOf(id)});
    }

    public boolean abrir(String where, String orderBy) {
        return abrir(where, orderBy, null);
    }

    protected boolean abrir(String where, String orderBy, String[] args) {
        if (filaActual != null) {
            // Closing the previous cursor before replacing it avoids leaking one per reopen.
            filaActual.close();
        }
        // rowid comes first as _rowid_ so editar can read it at index 0; where and orderBy are
        // spliced into the SQL as given, so values belong in args.
        filaActual = conn.rawQuery("SELECT rowid AS _rowid_, * FROM " + tabla + " WHERE " + where + (orderBy == null ? "" : " ORDER BY " + orderBy), args);
        return filaActual.moveToFirst();
    }

    public boolean nuevo() {
        filaNueva = new ContentValues();
        filaId = null;
        return true;
    }

    public void editar() {
        filaNueva = new ContentValues();
        // Requires an abrir that found a row; otherwise the cursor has no current row to read.
        filaId = filaActual.getLong(0);
    }

    // INSERT despues de nuevo(), UPDATE por rowid despues de editar(); devuelve el rowid o null
    public Object guardar() {
        try {
            if (filaId == null) {
                // insertOrThrow returns the new rowid, kept in filaId so a second guardar updates
                // that row instead of inserting again.
                filaId = conn.insertOrThrow(tabla, null, filaNueva);
            } else {
                conn.update(tabla, filaNueva, "rowid = ?", new String[]{String.valueOf(filaId)});
            }
            return filaId;
        } catch (Exception e) {
            // Any SQL error, e.g. a constraint violation, is printed and reported as null.
            e.printStackTrace();
            return null;
        }
    }

    public void free() {
        if (filaActual != null) {
            filaActual.close();
        }
        filaActual = null;
        filaNueva = null;
        filaId = null;
    }

    public ArrayList<Map<String, Object>> obtenerListado(String where, String orderBy) {
        return obtenerListado(where + (orderBy == null ? "" : " ORDER BY " + orderBy));
    }

    public ArrayList<Map<String, Object>> obtenerListado(String where) {
        return listar("SELECT * FROM " + tabla + " WHERE " + where);
    }

    // Filas como LinkedHashMap: INTEGER -> Integer (Long si no cabe), TEXT -> String, NULL -> null
    protected static ArrayList<Map<String, Object>> listar(String sql, String... args) {
        ArrayList<Map<String, Object>> res = new ArrayList<>();
        Cursor cursor = conn.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            Map<String, Object> fila = new LinkedHashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                Object valor;
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        valor = null;
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        long l = cursor.getLong(i);
                        // Values that survive a round trip through int stay Integer, e.g. 42;
                        // 3000000000 becomes Long.
                        if (l == (int) l) {
                            valor = (int) l;
                        } else {
                            valor = l;
                        }
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        valor = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        valor = cursor.getBlob(i);
                        break;
                    default:
                        valor = cursor.getString(i);
                }
                fila.put(cursor.getColumnName(i), valor);
            }
            res.add(fila);
        }
        cursor.close();
        return res;
    }

    // Primera columna de la primera fila como texto, o null
    protected static String valor(String sql, String... args) {
        String res = null;
        Cursor cursor = conn.rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }
        cursor.close();
        return res;
    }

    // Valores de una consulta como texto
    protected static String[] args(Object... valores) {
        String[] res = new String[valores.length];
        for (int i = 0; i < res.length; i++) {
            // String.valueOf turns a null into the text "null".
            res[i] = String.valueOf(valores[i]);
        }
        return res;
    }

    // Primera columna de cada fila
    protected static ArrayList<String> lista(String query, Object... valores) {
        ArrayList<String> res = new ArrayList<String>();
        Cursor cursor = conn.rawQuery(query, args(valores));
        while (cursor.moveToNext()) {
            res.add(cursor.getString(0));
        }
        cursor.close();
        return res;
    }

    // Primer valor como entero, 0 si no hay
    protected static int entero(String query, Object... valores) {
        String res = valor(query, args(valores));
        // Parsing as double first accepts REAL text like "2.9", which truncates to 2.
        return res == null ? 0 : (int) Double.parseDouble(res);
    }

    // Opciones de dos columnas: entero -> texto, en el orden de la consulta
    protected static Map<Integer, String> opciones(String query, Object... valores) {
        Map<Integer, String> res = new LinkedHashMap<>();
        Cursor cursor = conn.rawQuery(query, args(valores));
        while (cursor.moveToNext()) {
            // A repeated key overwrites its text but keeps its first position.
            res.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        return res;
    }
}
