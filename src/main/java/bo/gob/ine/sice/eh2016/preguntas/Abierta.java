/*
 * Builds an open-answer survey question: a single-line text field plus up to four buttons, one for
 * a typed answer and three for the fixed non-answers "No aplica", "Se niega" and "No sabe". The
 * inherited estado field is the shared state. The button listeners and setEstado set it, disable
 * the field for a non-answer and paint the chosen button blue, while getResp and getCodResp read
 * it to report either the typed text or a fixed label and code. A bit mask passed to the
 * constructor decides which buttons are shown.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import bo.gob.ine.sice.eh2016.entidades.Estado;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

public class Abierta extends PreguntaView {
    /**
     * Bit mask of visible buttons: 8 Resp, 4 No aplica, 2 Se niega, 1 No sabe. For example, 12 = 8
     * + 4 shows only Resp and No aplica, and 15 shows all four.
     */
    protected int buttonsActive;

    protected EditText valor;
    protected Button resp, noAplica, seNiega, noSabe;

    public Abierta(Context context, int idPregunta, int seccion, String codigoPregunta, String textoPregunta, int max, int buttonsActive, String ayuda) {
        super(context, idPregunta, seccion, codigoPregunta, textoPregunta, ayuda);

        this.buttonsActive = buttonsActive;
        valor = new EditText(context);
        valor.setSingleLine();

        // Filters are installed only when max is positive, so with max of 0 or less neither the
        // length limit nor the blocked-character filter applies.
        if (max > 0) {
            InputFilter[] fArray = new InputFilter[2];
            fArray[0] = new InputFilter.LengthFilter(max);
            fArray[1] = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    // Returning "" discards the inserted text and returning null keeps it. The
                    // test looks for the whole inserted text inside BLOCK_CHARACTER_SET, so a
                    // single typed character such as '%' is dropped.
                    if (source != null && Parametros.BLOCK_CHARACTER_SET.contains("" + source)) {
                        return "";
                    }
                    return null;
                }
            };
            valor.setFilters(fArray);
        }

        // The size is read once here, so a later refreshLetterSize call does not resize an
        // existing question.
        valor.setTextSize(Parametros.FONT_RESP);

        addView(valor);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Weight 1 on every button splits the row's spare width evenly among the buttons that are
        // visible.
        buttonParams.weight = 1f;

        // Resp starts blue, matching the highlight that setEstado's default branch gives a typed
        // answer.
        resp = new Button(context);
        resp.setText("Resp");
        resp.setLayoutParams(buttonParams);
        resp.setTextColor(Color.BLUE);
        buttons.addView(resp);

        noAplica = new Button(context);
        noAplica.setText("No aplica");
        noAplica.setLayoutParams(buttonParams);
        buttons.addView(noAplica);

        seNiega = new Button(context);
        seNiega.setText("Se niega");
        seNiega.setLayoutParams(buttonParams);
        buttons.addView(seNiega);

        noSabe = new Button(context);
        noSabe.setText("No sabe");
        noSabe.setLayoutParams(buttonParams);
        buttons.addView(noSabe);

        addView(buttons);

        resp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching back to a typed answer re-enables the field and clears it only when it
                // holds one of the three labels, so text the user had typed is kept.
                estado = Estado.INSERTADO;
                valor.setEnabled(true);

                if (valor.getText().toString().equals("No aplica") || valor.getText().toString().equals("Se niega") || valor.getText().toString().equals("No sabe")) {
                    valor.setText("");
                }

                resp.setTextColor(Color.BLUE);
                noAplica.setTextColor(Color.BLACK);
                seNiega.setTextColor(Color.BLACK);
                noSabe.setTextColor(Color.BLACK);
            }
        });

        noAplica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each non-answer button writes its label into the field and locks it. The label
                // stays there until Resp clears it.
                estado = Estado.NOAPLICA;
                valor.setEnabled(false);
                valor.setText("No aplica");

                resp.setTextColor(Color.BLACK);
                noAplica.setTextColor(Color.BLUE);
                seNiega.setTextColor(Color.BLACK);
                noSabe.setTextColor(Color.BLACK);
            }
        });

        seNiega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                estado = Estado.SENIEGA;
                valor.setEnabled(false);
                valor.setText("Se niega");

                resp.setTextColor(Color.BLACK);
                noAplica.setTextColor(Color.BLACK);
                seNiega.setTextColor(Color.BLUE);
                noSabe.setTextColor(Color.BLACK);
            }
        });

        noSabe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                estado = Estado.NOSABE;
                valor.setEnabled(false);
                valor.setText("No sabe");

                resp.setTextColor(Color.BLACK);
                noAplica.setTextColor(Color.BLACK);
                seNiega.setTextColor(Color.BLACK);
                noSabe.setTextColor(Color.BLUE);
            }
        });

        // Each button is shown when its bit is set. With buttonsActive = 9 (8 + 1), only Resp and
        // No sabe appear.
        setVisible(resp, (this.buttonsActive & 8) == 8);
        setVisible(noAplica, (this.buttonsActive & 4) == 4);
        setVisible(seNiega, (this.buttonsActive & 2) == 2);
        setVisible(noSabe, (this.buttonsActive & 1) == 1);

        valor.requestFocus();
    }

    @Override
    public String getCodResp() {
        String temp;

        // Non-answers map to the fixed codes 997, 998 and 999. Otherwise the code is the length of
        // the trimmed text, so " abc " gives "3", while empty or blank text gives "-1".
        switch (estado) {
            case NOAPLICA:
                temp = "997";
                break;
            case SENIEGA:
                temp = "998";
                break;
            case NOSABE:
                temp = "999";
                break;
            default:
                temp = (valor.getText().toString().trim().length() > 0) ? String.valueOf(valor.getText().toString().trim().length()) : "-1";
        }

        return temp;
    }

    @Override
    public String getResp() {
        String temp;

        // The default branch returns the text untrimmed, unlike the trimmed length used by
        // getCodResp.
        switch (estado) {
            case NOAPLICA:
                temp = "No aplica";
                break;
            case SENIEGA:
                temp = "Se niega";
                break;
            case NOSABE:
                temp = "No sabe";
                break;
            default:
                temp = valor.getText().toString();
        }

        return temp;
    }

    @Override
    public void setResp(String value) {
        // Only the text is set here. Estado and the button colours change solely through setEstado
        // or a click, so restoring a saved answer needs both calls. The field's input filters also
        // act on text set here.
        valor.setText(value);
    }

    @Override
    public void setFocus() {
        valor.requestFocus();
    }

    @Override
    public void setEstado(Estado value) {
        // The parent call comes first so that estado already holds the new value when the switch
        // reads it. Unlike a button click, this never rewrites the field's text.
        super.setEstado(value);

        switch (estado) {
            case NOAPLICA:
                valor.setEnabled(false);
                resp.setTextColor(Color.BLACK);
                noAplica.setTextColor(Color.BLUE);
                seNiega.setTextColor(Color.BLACK);
                noSabe.setTextColor(Color.BLACK);
                break;
            case SENIEGA:
                valor.setEnabled(false);
                resp.setTextColor(Color.BLACK);
                noAplica.setTextColor(Color.BLACK);
                seNiega.setTextColor(Color.BLUE);
                noSabe.setTextColor(Color.BLACK);
                break;
            case NOSABE:
                valor.setEnabled(false);
                resp.setTextColor(Color.BLACK);
                noAplica.setTextColor(Color.BLACK);
                seNiega.setTextColor(Color.BLACK);
                noSabe.setTextColor(Color.BLUE);
                break;
            // Any other state, such as INSERTADO, is treated as a typed answer.
            default:
                valor.setEnabled(true);
                resp.setTextColor(Color.BLUE);
                noAplica.setTextColor(Color.BLACK);
                seNiega.setTextColor(Color.BLACK);
                noSabe.setTextColor(Color.BLACK);
        }
    }

}
