/*
 * Adapts a list of UPM maps to rows inflated from adapter_list_informante. Its filter keeps the
 * rows whose code or name contains the typed text, ignoring case. refreshData replaces both the
 * full and the filtered list. The filter builds a new filtered list from the full one, and getView
 * reads only the filtered list. Taps go to AdapterMove or AdapterEvents depending on the
 * SwipeDetector's last action, and long taps go to AdapterEvents. Subclasses change the
 * empty-state text and the row contents through sinDatos and mostrar.
 */
package bo.gob.ine.sice.eh2016.adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.R;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lista de UPMs (codigo, nombre y estado) filtrable por codigo o nombre. Un toque llega a
 * AdapterEvents.onItemClick con la posicion en la lista filtrada.
 */
public class MainAdapter extends BaseAdapter implements Filterable {
    protected Activity activity;
    /**
     * Reports swipes only when a subclass attaches it as a touch listener, as UsuarioAdapter does;
     * otherwise its action stays None and every tap counts as a click.
     */
    protected SwipeDetector swipeDetector = new SwipeDetector();
    private ArrayList<Map<String, Object>> dataView;
    /**
     * The list the view shows; it is the same list as dataView until a filter publishes results.
     */
    private ArrayList<Map<String, Object>> filteredDataView;

    public MainAdapter(Activity a, ArrayList<Map<String, Object>> data) {
        activity = a;
        refreshData(data);
    }

    /**
     * Clears any active filter as well as replacing the data.
     */
    public void refreshData(ArrayList<Map<String, Object>> data) {
        dataView = data;
        filteredDataView = data;
        notifyDataSetChanged();
    }

    // Una lista vacia muestra una fila con el mensaje
    public int getCount() {
        // Five items give a count of 5; zero items give 1.
        return Math.max(1, filteredDataView.size());
    }

    public Object getItem(int position) {
        return filteredDataView.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    protected static String texto(Object valor) {
        // Null becomes empty text, so a missing key shows a blank field.
        return valor == null ? "" : valor.toString();
    }

    protected String sinDatos() {
        return "Sin UPMs.";
    }

    // Llena la fila; UsuarioAdapter la redefine
    protected void mostrar(Map<String, Object> item, TextView valor, TextView descripcion, TextView estado, ImageView imagen) {
        valor.setText(texto(item.get("codigo")));
        descripcion.setText(texto(item.get("nombre")));
        estado.setText(texto(item.get("apiestado")));
        imagen.setImageResource(R.drawable.ic_notepad);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // InformanteAdapter's holder is reused because the inflated layout and its view ids are
        // the same.
        InformanteAdapter.ViewHolder holder;
        // La fila se infla una vez y se reutiliza con sus vistas y tamanios de letra
        if (v == null) {
            v = LayoutInflater.from(activity).inflate(R.layout.adapter_list_informante, parent, false);
            holder = new InformanteAdapter.ViewHolder();
            holder.txtValor = v.findViewById(R.id.list_value);
            holder.txtDescripcion = v.findViewById(R.id.list_description);
            holder.txtEstado = v.findViewById(R.id.list_state);
            holder.imgSilueta = v.findViewById(R.id.imageView);
            holder.txtValor.setTextSize(Parametros.FONT_LIST_BIG);
            holder.txtDescripcion.setTextSize(Parametros.FONT_LIST_SMALL);
            holder.txtEstado.setTextSize(Parametros.FONT_LIST_SMALL);
            v.setTag(holder);
        } else {
            holder = (InformanteAdapter.ViewHolder) v.getTag();
        }
        TextView valor = holder.txtValor;
        TextView descripcion = holder.txtDescripcion;
        TextView estado = holder.txtEstado;
        ImageView imagen = holder.imgSilueta;
        // The empty-state row hides the image and state and removes listeners, since a recycled
        // row may still carry them from an earlier bind.
        boolean vacio = filteredDataView.isEmpty();
        imagen.setVisibility(vacio ? View.GONE : View.VISIBLE);
        estado.setVisibility(vacio ? View.GONE : View.VISIBLE);
        if (vacio) {
            valor.setText(sinDatos());
            descripcion.setText("");
            v.setOnClickListener(null);
            v.setOnLongClickListener(null);
            return v;
        }
        mostrar(filteredDataView.get(position), valor, descripcion, estado, imagen);
        // Positions index filteredDataView, so a receiving activity gets the position in the
        // filtered list.
        final int mPosition = position;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Un deslizamiento mueve la fila; un toque simple es un click
                switch (swipeDetector.getAction()) {
                    // SwipeDetector sets RL when the finger moved more than 100 pixels to the left
                    // between down and up, and LR when it moved that far to the right.
                    case RL:
                        // An activity that does not implement AdapterMove ignores swipes.
                        if (activity instanceof AdapterMove) ((AdapterMove) activity).onLeft(mPosition);
                        break;
                    case LR:
                        if (activity instanceof AdapterMove) ((AdapterMove) activity).onRight(mPosition);
                        break;
                    case None:
                        if (activity instanceof AdapterEvents) ((AdapterEvents) activity).onItemClick(mPosition);
                        break;
                }
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no click follows it.
                if (activity instanceof AdapterEvents) ((AdapterEvents) activity).onLongItemClick(mPosition);
                return true;
            }
        });
        return v;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both sides are lowercased, so "ab" matches "LAB"; an empty constraint keeps
                // every row, because contains("") is true.
                String clave = constraint.toString().toLowerCase();
                ArrayList<Map<String, Object>> lista = new ArrayList<>();
                // Filtering reads the full list, so each new constraint starts from all rows
                // rather than from the previous result.
                for (Map<String, Object> item : dataView) {
                    if (texto(item.get("codigo")).toLowerCase().contains(clave) || texto(item.get("nombre")).toLowerCase().contains(clave)) {
                        lista.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = lista;
                results.count = lista.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The published list replaces the shown one, and notifyDataSetChanged redraws the
                // rows.
                filteredDataView = (ArrayList<Map<String, Object>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
