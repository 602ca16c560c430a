/*
 * Location answer: a button fills a text view with the string from Movil.getGPS(), and that text
 * is the answer as is. An empty view gives code "-1". There are no special-state buttons, and
 * setResp writes the stored value straight into the view.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.herramientas.Movil;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

public class Gps extends PreguntaView {
    protected TextView valor;

    public Gps(Context context, int idPregunta, Integer idSeccion, String cod, String texto, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, ayuda);
        valor = new TextView(context);
        valor.setTextSize(Parametros.FONT_RESP);
        addView(valor);

        Button capturar = new Button(context);
        capturar.setText("Capturar");
        capturar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valor.setText(Movil.getGPS());
            }
        });
        addView(capturar);
    }

    @Override
    public String getCodResp() {
        // Checks the view's text, so a capture that returns an empty string still counts as no
        // answer.
        return valor.getText().length() > 0 ? getResp() : "-1";
    }

    @Override
    public String getResp() {
        return valor.getText().toString();
    }

    @Override
    public void setResp(String value) {
        valor.setText(value);
    }
}
