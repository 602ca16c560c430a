/*
 * Builds a grid of one-character entry cells: a header row of month letters above six year rows of
 * twelve cells. The grid is stored as a single string separated by '|'. The constructor fills the
 * cells from the given array and disables every month after the contact month. getResp joins the
 * 72 trimmed cell texts, getCodResp turns an all-empty grid into "-1", and setCodResp loads a
 * stored string back only when it splits into exactly 72 parts.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

// 6 anios x 12 meses hasta el anio del contacto; cada celda un codigo de un caracter
public class Calendario extends PreguntaView {
    protected EditText[] celdas = new EditText[72];

    public Calendario(Context context, int idPregunta, Integer idSeccion, String cod, String texto, String[] cadena, GregorianCalendar fechaContacto, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, ayuda);
        // The first year row is five years before the contact year, so the last row (f = 5) is the
        // contact year itself.
        int anio = fechaContacto.get(Calendar.YEAR) - 5;
        // Index of the contact month in the flat array: row 5 starts at 60, so a contact in March
        // (MONTH 2) gives 62, and cells 63 to 71 stay disabled.
        int ultima = 60 + fechaContacto.get(Calendar.MONTH);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        // f = -1 builds the header row, with a blank year label and one letter per month column; f
        // = 0..5 build the editable year rows.
        for (int f = -1; f < 6; f++) {
            LinearLayout fila = new LinearLayout(context);
            // The year label gets weight 2 against weight 1 for each month, so it is twice as wide
            // as a cell.
            fila.addView(celda(new TextView(context), f < 0 ? "" : String.valueOf(anio + f)), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
            for (int m = 0; m < 12; m++) {
                if (f < 0) {
                    fila.addView(celda(new TextView(context), "EFMAMJJASOND".substring(m, m + 1)), params);
                } else {
                    int i = 12 * f + m;
                    // Cells beyond the end of cadena start with null text, so a short array fills
                    // only the first cells.
                    celdas[i] = (EditText) celda(new EditText(context), i < cadena.length ? cadena[i] : null);
                    // AllCaps together with LengthFilter(1) limits each cell to a single uppercase
                    // character.
                    celdas[i].setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(1)});
                    celdas[i].setEnabled(i <= ultima);
                    fila.addView(celdas[i], params);
                }
            }
            addView(fila);
        }
    }

    private TextView celda(TextView v, String texto) {
        v.setText(texto);
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, 0, 0, 0);
        v.setSingleLine();
        return v;
    }

    @Override
    public String getCodResp() {
        String r = getResp();
        // An empty grid joins to 71 bare separators, and removing them leaves nothing, so it
        // reports "-1".
        return r.replace("|", "").trim().length() > 0 ? r : "-1";
    }

    // Los 72 codigos separados por '|'
    @Override
    public String getResp() {
        String[] codigos = new String[72];
        for (int i = 0; i < 72; i++) {
            codigos[i] = celdas[i].getText().toString().trim();
        }
        return TextUtils.join("|", codigos);
    }

    @Override
    public void setCodResp(String value) throws Exception {
        // Limit -1 keeps trailing empty strings, so a value ending in empty cells still yields 72
        // parts. Any other count leaves every cell untouched.
        String[] codigos = value.split("\\|", -1);
        for (int i = 0; codigos.length == 72 && i < 72; i++) {
            celdas[i].setText(codigos[i]);
        }
    }
}
