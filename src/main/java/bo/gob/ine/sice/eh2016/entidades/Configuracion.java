/*
 * Keeps two user settings as integers in a private SharedPreferences file, opened lazily from the
 * application context on first read unless inicializa supplied one. Each setting is stored under
 * "configuracion_" plus its option number, and its value is an index into that option's choices
 * from getOpciones.
 */
package bo.gob.ine.sice.eh2016.entidades;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import bo.gob.ine.sice.eh2016.MyApplication;

/**
 * Preferencias del usuario: 0 botones de navegacion, 1 tamanio de letra.
 */
public class Configuracion {

    private static SharedPreferences preferencias;
    // Valores por omision: ambos botones visibles y letra normal
    private static final int[] DEFECTO = {2, 1};

    public static void inicializa(SharedPreferences sp) {
        preferencias = sp;
    }

    /**
     * opcion must be 0 or 1, the indexes of DEFECTO; an unset key yields its default, e.g. option
     * 0 gives 2.
     */
    public static int getDatoConfiguracion(int opcion) {
        if (preferencias == null) {
            inicializa(MyApplication.getContext().getSharedPreferences("ipcalq.xml", Context.MODE_PRIVATE));
        }
        return preferencias.getInt("configuracion_" + opcion, DEFECTO[opcion]);
    }

    public static void setDatoConfiguracion(int opcion, int valor) {
        // Called only so that preferencias is initialized before editing.
        getDatoConfiguracion(opcion);
        preferencias.edit().putInt("configuracion_" + opcion, valor).commit();
    }

    public static ArrayList<OpcionConfiguracion> getOpciones() {
        ArrayList<OpcionConfiguracion> res = new ArrayList<>();
        res.add(new OpcionConfiguracion(0, "Botones de navegación", "Botones para avanzar y retroceder entre preguntas.",
                new String[]{"Solo flechas del menú", "Solo botones inferiores", "Ambos"}));
        res.add(new OpcionConfiguracion(1, "Tamaño de letra", "Tamaño del texto en listas y preguntas.",
                new String[]{"Pequeña", "Normal", "Grande"}));
        return res;
    }
}
