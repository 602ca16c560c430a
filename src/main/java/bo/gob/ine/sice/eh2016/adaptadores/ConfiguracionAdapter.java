/*
 * Binds OpcionConfiguracion items to rows that show title, current value and description, and
 * sends row gestures back to the host activity. getView inflates a row once and caches its views
 * in a ViewHolder. It then attaches click, long-click and touch listeners that carry the row's
 * position. On each click the one SwipeDetector shared by all rows decides whether the host's
 * AdapterMove onLeft/onRight or its AdapterEvents onItemClick is called. A host that implements
 * neither interface gets no callbacks. An empty list is drawn as a single message row.
 */
package bo.gob.ine.sice.eh2016.adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.R;
import bo.gob.ine.sice.eh2016.entidades.OpcionConfiguracion;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.ArrayList;

public class ConfiguracionAdapter extends BaseAdapter {
    private LayoutInflater inflater  = null;
    private Activity activity = null;
    private ArrayList<OpcionConfiguracion> dataView;
    /**
     * One detector instance is set as the touch listener of every row, and the click listener
     * reads its action.
     */
    private SwipeDetector swipeDetector;

    public ConfiguracionAdapter(Activity a, ArrayList<OpcionConfiguracion> data) {
        dataView = data;
        activity = a;
        inflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        swipeDetector = new SwipeDetector();
    }

    /**
     * Reports one row for an empty list so the message row is drawn; getItem must not be called
     * then, as index 0 does not exist.
     */
    public int getCount() {
        if (dataView.size() <= 0) {
            return 1;
        }
        return dataView.size();
    }

    public Object getItem(int position) {
        return dataView.get(position);
    }

    /**
     * Ids are plain positions, so they change whenever items are reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflation and the findViewById lookups happen only for new views; a recycled view reuses
        // the holder stored as its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_list_configuracion, null);
            holder = new ViewHolder();
            holder.txtValor = (TextView)convertView.findViewById(R.id.list_value);
            holder.txtValor.setTextSize(Parametros.FONT_LIST_BIG);

            holder.txtDescripcion= (TextView)convertView.findViewById(R.id.list_description);
            holder.txtDescripcion.setTextSize(Parametros.FONT_LIST_BIG);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();

        }
        // The single row of an empty list shows a message and takes no taps
        if (dataView.size() <= 0) {
            holder.txtValor.setText("Sin opciones.");
            return convertView;
        }
        OpcionConfiguracion item = dataView.get(position);
        // An item titled T with current value V reads "T: V".
        holder.txtValor.setText(item.getTitulo() + ": " + item.getDatoActual());
        holder.txtDescripcion.setText(item.getDescripcion());

        // Listeners are replaced on every bind; otherwise a recycled view would report the
        // position it was first drawn for. The swipe detector tells a swipe from a tap.
        convertView.setOnClickListener(new OnItemClickListener(position));
        convertView.setOnLongClickListener(new OnLongItemClickListener(position));
        convertView.setOnTouchListener(swipeDetector);

        return convertView;
    }

    /**
     * Returning true consumes the long press, so no click, and therefore no swipe handling,
     * follows it.
     */
    private class OnLongItemClickListener  implements View.OnLongClickListener {
        private int mPosition;
        OnLongItemClickListener(int position){
            mPosition = position;
        }

        @Override
        public boolean onLongClick(View arg0) {
            // A host that is not an AdapterEvents ignores long presses.
            if (activity instanceof AdapterEvents) {
                AdapterEvents items = (AdapterEvents) activity;
                items.onLongItemClick(mPosition);
            }
            return true;
        }
    }
    private class OnItemClickListener implements View.OnClickListener{
        private int mPosition;
        OnItemClickListener(int position){
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {
            // A swipe moves the item; a plain tap is passed on as a click
            switch (swipeDetector.getAction()){
                // RL calls the host's onLeft, LR calls its onRight and None calls onItemClick,
                // each only when the host implements the matching interface.
                case RL:
                    if (activity instanceof AdapterMove) {
                        AdapterMove items = (AdapterMove)activity;
                        items.onLeft(mPosition);
                    }

                    break;
                case LR:
                    if (activity instanceof AdapterMove) {
                        AdapterMove items = (AdapterMove)activity;
                        items.onRight(mPosition);
                    }
                    break;
                case None:
                    if (activity instanceof AdapterEvents) {
                    AdapterEvents items = (AdapterEvents)activity;
                        items.onItemClick(mPosition);
                    }
                    break;
            }
        }
    }
    /**
     * Caches a row's two text views so that rebinding skips findViewById.
     */
    public static class ViewHolder {
       public TextView txtValor;
       public TextView txtDescripcion;
    }
}
