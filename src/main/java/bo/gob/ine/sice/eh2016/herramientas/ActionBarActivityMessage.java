/*
 * Shows the app's modal dialogs and toasts and reports the user's answer back to the activity by
 * reflection. Each dialog takes the name of a public no-argument method, and on a button press the
 * listener first stores the button label in buttonPressed (plus the typed text in observation or
 * the chosen key in id), then llamarMetodo invokes that method on the concrete subclass. Dialogs
 * can be built on any thread but are always shown through runOnUiThread, and every dialog is
 * non-cancelable, so the user must press a button. Callbacks should read the public fields right
 * away, because the next answer overwrites them.
 */
package bo.gob.ine.sice.eh2016.herramientas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Map;

/**
 * Dialogos comunes. Cada uno recibe el nombre de un metodo publico sin argumentos de la actividad,
 * que se ejecuta al responder (null: ninguno). Se pueden llamar desde cualquier hilo.
 */
public class ActionBarActivityMessage extends AppCompatActivity {
    /**
     * Label of the last button pressed, set before the callback runs so one callback can tell
     * which button was used.
     */
    public String buttonPressed = "";
    /**
     * Text typed in the last observationMessage, saved on either button.
     */
    public String observation = "";
    /**
     * Key, not list position, picked in the last selectionMessage.
     */
    public int id;
    /**
     * Row given to upDownMessage, kept so the Subir or Bajar callback knows which row to move.
     */
    public int listPosition;

    // Ejecuta por reflexion el metodo publico sin argumentos de nombre dado
    protected void llamarMetodo(String metodo) {
        // A null name means no callback, so such buttons only close the dialog.
        if (metodo == null) return;
        try {
            // getMethod finds only public methods, inherited ones included, with no parameters; a
            // wrong name, a non-public method or an exception thrown by the callback ends in the
            // catch and is only printed.
            getClass().getMethod(metodo).invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AlertDialog.Builder dialogo(CharSequence title, CharSequence msg, int icono) {
        // setCancelable(false) stops back or outside taps from dismissing, so an answer always
        // goes through a button listener.
        return new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setIcon(icono).setCancelable(false);
    }

    // Boton que guarda su etiqueta (y el texto escrito, si hay) y luego llama al metodo
    private DialogInterface.OnClickListener boton(final String label, final String metodo, final EditText texto) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored before llamarMetodo so the callback already sees the new label.
                buttonPressed = label;
                // Read at click time, so this is what the user typed, not the initial text.
                if (texto != null) observation = texto.getText().toString();
                llamarMetodo(metodo);
            }
        };
    }

    private void mostrar(final AlertDialog.Builder builder) {
        // Builders may come from a background thread, such as a task's proceso; show() is posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                builder.show();
            }
        });
    }

    private void mensaje(String method, String title, Spanned msg, int icono) {
        mostrar(dialogo(title, msg, icono).setPositiveButton("Aceptar", boton("Aceptar", method, null)));
    }

    public void informationMessage(String method, String title, Spanned msg) {
        mensaje(method, title, msg, android.R.drawable.ic_dialog_info);
    }

    public void errorMessage(String method, String title, Spanned msg) {
        mensaje(method, title, msg, android.R.drawable.ic_dialog_alert);
    }

    public void exitoMessage(String method, String title, Spanned msg) {
        mensaje(method, title, msg, android.R.drawable.checkbox_on_background);
    }

    // method solo se ejecuta con "Aceptar"; methodNo con "Cancelar"
    public void decisionMessage(String method, String methodNo, String title, Spanned msg) {
        // Both buttons share one listener helper, so a single callback for both can branch on
        // buttonPressed.
        mostrar(dialogo(title, msg, android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Aceptar", boton("Aceptar", method, null))
                .setNegativeButton("Cancelar", boton("Cancelar", methodNo, null)));
    }

    // El texto va a observation y la etiqueta a buttonPressed; method solo se ejecuta con "Aceptar"
    public void observationMessage(String method, String title, Spanned msg, String inicial, boolean password, int max) {
        EditText texto = new EditText(this);
        if (password) texto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // LengthFilter caps the input at max characters.
        texto.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        // Set after the filter, so an inicial longer than max is cut to max characters.
        texto.setText(inicial);
        mostrar(dialogo(title, msg, android.R.drawable.ic_dialog_info).setView(texto)
                .setPositiveButton("Aceptar", boton("Aceptar", method, texto))
                .setNegativeButton("Cancelar", boton("Cancelar", null, texto)));
    }

    // La clave elegida va a id; seleccionado es una clave, no una posicion
    public void selectionMessage(final String method, Spanned title, Map<Integer, String> opciones, Integer seleccionado) {
        // Keys and labels both come from the same map in iteration order, so row index which maps
        // to claves[which].
        final Integer[] claves = opciones.keySet().toArray(new Integer[0]);
        // indexOf gives -1 for a null or absent seleccionado, so no row is pre-checked; with keys
        // 5, 7, 9 and seleccionado 7, row 1 is checked, and tapping row 2 sets id to 9.
        mostrar(new AlertDialog.Builder(this).setTitle(title).setCancelable(false)
                .setSingleChoiceItems(opciones.values().toArray(new String[0]), Arrays.asList(claves).indexOf(seleccionado),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A single tap both chooses and closes; there is no Aceptar
                                // button, so buttonPressed is set to "Aceptar" to look like a
                                // confirmation.
                                dialog.dismiss();
                                id = claves[which];
                                buttonPressed = "Aceptar";
                                llamarMetodo(method);
                            }
                        })
                .setNegativeButton("Cancelar", null));
    }

    public void upDownMessage(String up, String down, String title, Spanned msg, int position) {
        // Stored before the dialog shows so the callback can read it.
        listPosition = position;
        mostrar(dialogo(title, msg, android.R.drawable.ic_dialog_info)
                .setPositiveButton("Subir", boton("Subir", up, null))
                .setNegativeButton("Bajar", boton("Bajar", down, null))
                .setNeutralButton("Cancelar", null));
    }

    public void aboutMessage(String title, String data) {
        mostrar(dialogo(title, data, android.R.drawable.ic_dialog_info).setPositiveButton("Aceptar", null));
    }

    public void toastMessage(final String text, final Integer color) {
        runOnUiThread(new Runnable() {
            public void run() {
                SpannableString s = new SpannableString(text);
                // With a null color the toast keeps its default text color; otherwise the span
                // colors the whole text.
                if (color != null) s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
                Toast.makeText(ActionBarActivityMessage.this, s, Toast.LENGTH_LONG).show();
            }
        });
    }
}
