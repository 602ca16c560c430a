/*
 * Shows users with their code, an HTML-rendered description, a hidden state label and a fixed
 * icon. It reuses MainAdapter's layout, filter and tap routing. It also attaches the inherited
 * SwipeDetector to every row so that horizontal swipes reach AdapterMove.
 */
package bo.gob.ine.sice.eh2016.adaptadores;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Filas de usuarios como el modo -1 de InformanteAdapter. Deslizar a la izquierda llama a
 * AdapterMove.onLeft, a la derecha onRight; un toque AdapterEvents.onItemClick.
 */
public class UsuarioAdapter extends MainAdapter {

    public UsuarioAdapter(Activity a, ArrayList<Map<String, Object>> data) {
        super(a, data);
    }

    @Override
    protected String sinDatos() {
        return "Sin usuarios.";
    }

    @Override
    protected void mostrar(Map<String, Object> item, TextView valor, TextView descripcion, TextView estado, ImageView imagen) {
        valor.setText(texto(item.get("codigo")));
        descripcion.setText(Html.fromHtml(texto(item.get("descripcion"))));
        // INVISIBLE keeps the label's space in the row, unlike GONE.
        estado.setVisibility(View.INVISIBLE);
        imagen.setImageResource(R.drawable.ic_female);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Attached after super.getView on every row, including the empty-state row, whose click
        // listener has been removed.
        v.setOnTouchListener(swipeDetector);
        return v;
    }
}
