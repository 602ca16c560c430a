/*
 * Adapts a list of catalogue maps to single TextView rows that read "codigo - descripcion", sized
 * from Parametros. A tap on a row reports its position to the AdapterEvents given to the
 * constructor.
 */
package bo.gob.ine.sice.eh2016.adaptadores;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.R;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.ArrayList;
import java.util.Map;

/**
 * Opciones de un catalogo ("codigo", "descripcion") en filas de 50dp. Un toque llama a
 * events.onItemClick.
 */
public class CatalogoAdapter extends BaseAdapter {
    private Context context;
    private AdapterEvents events;
    /**
     * The caller's list is used as given, not copied.
     */
    private ArrayList<Map<String, Object>> dataView;

    public CatalogoAdapter(Context context, AdapterEvents events, ArrayList<Map<String, Object>> data) {
        this.context = context;
        this.events = events;
        dataView = data;
    }

    public int getCount() {
        return dataView.size();
    }

    public Object getItem(int position) {
        return dataView.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows can be cast because this adapter only ever creates TextViews.
        TextView fila = (TextView) convertView;
        if (fila == null) {
            fila = new TextView(context);
            // DENSITY multiplies the dp sizes, so at 2.0 the row is 100 pixels tall with 20 pixels
            // of side padding.
            fila.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * Parametros.DENSITY)));
            fila.setGravity(Gravity.CENTER_VERTICAL);
            fila.setPadding((int) (10 * Parametros.DENSITY), 0, (int) (10 * Parametros.DENSITY), 0);
            // Long descriptions are cut to two lines and end with an ellipsis.
            fila.setMaxLines(2);
            fila.setEllipsize(TextUtils.TruncateAt.END);
            fila.setTextSize(Parametros.FONT_RESP);
            fila.setBackgroundResource(R.drawable.selector_catalogo);
        }
        Map<String, Object> item = dataView.get(position);
        // Codigo 3 with descripcion "Si" gives "3 - Si"; a missing key prints as "null".
        fila.setText(item.get("codigo") + " - " + item.get("descripcion"));
        // The listener is set on every bind, so a recycled row reports its current position.
        fila.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                events.onItemClick(position);
            }
        });
        return fila;
    }
}
