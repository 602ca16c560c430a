/*
 * Base vertical layout for every question. It shows the question as a bold code plus text,
 * optional italic help and a hidden red observation line, then the subclass widgets, and finally
 * an optional row of four state buttons. Subclasses override the getters and setters for id, code
 * and text answers; the defaults here return 0, "-1" and "". The estado field drives special
 * answers: especial maps it to 997/998/999 or to its label, and unir and sinValor use it to build
 * and recognise those answers. setEstado disables the answer widgets while a special state is
 * chosen.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.entidades.Estado;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.List;

public class PreguntaView extends LinearLayout {
    /**
     * Three parallel arrays with the same index: 0 is the normal answering state, 1 to 3 are the
     * special states.
     */
    private static final Estado[] ESTADOS = {Estado.INSERTADO, Estado.NOAPLICA, Estado.SENIEGA, Estado.NOSABE};
    private static final String[] TEXTOS = {"Resp", "No aplica", "Se niega", "No sabe"};
    private static final String[] CODIGOS = {"-1", "997", "998", "999"};

    protected int idPregunta;
    protected String codigo, observacion;
    protected Estado estado = Estado.INSERTADO;
    protected TextView pregTextView, obsTextView;
    protected Button[] especiales;

    public PreguntaView(Context context, int idPregunta, Integer idSeccion, String codigo, String texto, String ayuda) {
        super(context);
        setOrientation(VERTICAL);
        this.idPregunta = idPregunta;
        this.codigo = codigo;

        pregTextView = new TextView(context);
        // codigo and texto are inserted into HTML, so markup in texto is rendered.
        pregTextView.setText(Html.fromHtml("<b>" + codigo + ".</b> " + texto));
        pregTextView.setTextSize(Parametros.FONT_PREG);
        addView(pregTextView);

        if (ayuda != null && ayuda.length() > 0) {
            TextView ayudaTextView = new TextView(context);
            ayudaTextView.setText(Html.fromHtml(ayuda));
            ayudaTextView.setTextSize(Parametros.FONT_AYUD);
            ayudaTextView.setTypeface(null, Typeface.ITALIC);
            addView(ayudaTextView);
        }

        obsTextView = new TextView(context);
        obsTextView.setTextSize(Parametros.FONT_OBS);
        obsTextView.setTextColor(Color.RED);
        obsTextView.setVisibility(GONE);
        addView(obsTextView);
    }

    // Botones Resp / No aplica / Se niega / No sabe segun la mascara 8/4/2/1 (null: solo Resp)
    protected void agregarBotones(Integer mascara) {
        // Null counts as 8, which shows only the Resp button.
        int m = mascara == null ? 8 : mascara;
        LinearLayout botones = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        especiales = new Button[4];
        for (int i = 0; i < 4; i++) {
            final Estado e = ESTADOS[i];
            especiales[i] = new Button(getContext());
            especiales[i].setText(TEXTOS[i]);
            especiales[i].setLayoutParams(params);
            especiales[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEstado(e);
                }
            });
            // 8 >> i gives 8, 4, 2, 1 for i = 0..3; with mask 14 the last test is 14 & 1 = 0, so
            // "No sabe" is hidden and the other three are shown.
            setVisible(especiales[i], (m & (8 >> i)) != 0);
            botones.addView(especiales[i]);
        }
        // The button row must stay the last child, because setEstado's enabling loop stops just
        // before it.
        addView(botones);
        // Applies the current state at once, so colours and enabled widgets are correct from the
        // start.
        setEstado(estado);
    }

    // Codigo (997/998/999) o texto de la respuesta especial; null si el estado no es especial
    protected String especial(boolean cod) {
        // Starts at 1 so INSERTADO never counts as special.
        for (int i = 1; i < 4; i++) {
            if (estado == ESTADOS[i]) {
                return cod ? CODIGOS[i] : TEXTOS[i];
            }
        }
        return null;
    }

    // Respuesta de varias opciones: el codigo especial, o los valores unidos ("-1" si no hay codigos)
    protected String unir(boolean cod, List<String> valores) {
        String e = especial(cod);
        // With keys [1, 3] the code is "1,3", and the labels become "A, C". An empty label list
        // gives "", while an empty key list gives "-1".
        return e != null ? e : cod && valores.isEmpty() ? "-1" : TextUtils.join(cod ? "," : ", ", valores);
    }

    // Verdadero si la respuesta guardada no es un valor (null o texto especial)
    protected boolean sinValor(String resp) {
        for (int i = 1; i < 4; i++) {
            // Compares against the labels, which are what getResp stores for special answers.
            if (TEXTOS[i].equals(resp)) {
                return true;
            }
        }
        return resp == null;
    }

    /**
     * Recursive, so widgets nested inside rows or groups follow the parent's enabled state.
     */
    private void habilitar(View v, boolean activo) {
        v.setEnabled(activo);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                habilitar(((ViewGroup) v).getChildAt(i), activo);
            }
        }
    }

    protected void setVisible(View v, boolean visible) {
        v.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public int getId() {
        return idPregunta;
    }

    public String getCod() {
        return codigo;
    }

    public Long getIdResp() {
        return 0L;
    }

    public void setIdResp(Long value) {
    }

    public String getCodResp() {
        return "-1";
    }

    public void setCodResp(String value) throws Exception {
    }

    public String getResp() {
        return "";
    }

    public void setResp(String value) {
    }

    public String getObservacion() {
        return observacion;
    }

    public void setObservacion(String value) {
        observacion = value;
        // The label text is always set, but the line is shown only for a non-empty value.
        obsTextView.setText("Obs: " + value);
        setVisible(obsTextView, value != null && value.length() > 0);
    }

    public Estado getEstado() {
        return estado;
    }

    // Con los botones de la base: colorea el elegido y habilita la respuesta solo en INSERTADO
    public void setEstado(Estado value) {
        estado = value;
        // Normal when estado is none of the three special states.
        boolean normal = especial(true) == null;
        // Questions that never called agregarBotones only record the state.
        if (especiales != null) {
            for (int i = 0; i < 4; i++) {
                // In the normal state the Resp button turns blue; otherwise only the button of the
                // chosen special state does.
                especiales[i].setTextColor((i == 0 ? normal : estado == ESTADOS[i]) ? Color.BLUE : Color.BLACK);
            }
            // Covers every child after obsTextView up to, but not including, the last child, the
            // button row.
            for (int i = indexOfChild(obsTextView) + 1; i < getChildCount() - 1; i++) {
                habilitar(getChildAt(i), normal);
            }
        }
    }

    public TextView getPregTextView() {
        return pregTextView;
    }

    public void setFocus() {
    }

    public void destroyAll() {
    }
}
