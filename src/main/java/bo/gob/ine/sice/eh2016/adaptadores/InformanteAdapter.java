/*
 * Binds row maps to list rows whose content depends on idNivel, and relays taps, long presses and
 * swipes to the host activity. Level -1 shows codigo with a description and an icon. Level 1 adds
 * initial answers, the previous situation and a coloured state. Other levels show codigo and
 * state. getView caches views in a ViewHolder and restores or hides parts, so a recycled view fits
 * either a data row or the single message row drawn for an empty list. Rows are read by key:
 * codigo and apiestado always, descripcion at level -1, and preguntas_respuestas_iniciales,
 * situacion and, for CONCLUIDO rows, id_nivel at level 1.
 */
package bo.gob.ine.sice.eh2016.adaptadores;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.MyApplication;
import bo.gob.ine.sice.eh2016.R;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.util.ArrayList;
import java.util.Map;

public class InformanteAdapter extends BaseAdapter {
    private LayoutInflater inflater  = null;
    private Activity activity = null;
    private ArrayList<Map<String,Object>> dataView;
    /**
     * The constructor points this at the same list as dataView, so both index the same rows.
     */
    private ArrayList<Map<String,Object>> filteredDataView;
    /**
     * Chooses the row content and the empty-list message; -1, 0, 1 and 2 each have a message, and
     * other values set no message text.
     */
    private int idNivel;
    private SwipeDetector swipeDetector;

    public InformanteAdapter(Activity a, ArrayList<Map<String,Object>> data, int idNivel) {
        dataView = data;
        filteredDataView = data;
        activity = a;
        this.idNivel = idNivel;
        inflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        swipeDetector = new SwipeDetector();
    }

    // An empty list still shows one row with the "no items" message
    public int getCount() {
        if (filteredDataView.size() <= 0) {
            return 1;
        }
        return filteredDataView.size();
    }

    public Object getItem(int position) {
        return filteredDataView.get(position);
    }

    // The id is the value of the first entry of the row's map
    public long getItemId(int position) {
       // The value must be an Integer or the cast throws; an empty list gives id 0. Which entry
       // comes first depends on the map's iteration order.
       if (filteredDataView.size() > 0) return (int)filteredDataView.get(position).entrySet().iterator().next().getValue();
       else return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_list_informante, null);
            holder = new ViewHolder();
            holder.txtValor = (TextView)convertView.findViewById(R.id.list_value);
            holder.txtValor.setTextSize(Parametros.FONT_LIST_BIG);

            holder.txtDescripcion= (TextView)convertView.findViewById(R.id.list_description);
            holder.txtDescripcion.setTextSize(Parametros.FONT_LIST_SMALL);

            holder.txtEstado = (TextView)convertView.findViewById(R.id.list_state);
            holder.txtEstado.setTextSize(Parametros.FONT_LIST_SMALL);

            holder.imgSilueta = (ImageView)convertView.findViewById(R.id.imageView);

            holder.txtSituacion = (TextView)convertView.findViewById(R.id.text_situacion);
            holder.txtSituacion.setTextSize(Parametros.FONT_LIST_SMALL);

            convertView.setTag(holder);
            // The long-press listener attached at bind time can fire on this row.
            convertView.setLongClickable(true);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        if (filteredDataView.size() > 0) {
            // A view recycled from the message row gets back its icon, state and text alignment
            holder.imgSilueta.setVisibility(View.VISIBLE);
            holder.txtEstado.setVisibility(View.VISIBLE);
            holder.txtValor.setGravity(Gravity.TOP | Gravity.START);
            Map<String, Object> item = dataView.get(position);
            holder.txtValor.setText(item.get("codigo").toString());
            // Any apiestado that starts with SELECCIONADO shows as a check mark; other states show
            // their own text, which level 1 may then replace.
            String apiestado = item.get("apiestado").toString();
            if (apiestado.startsWith("SELECCIONADO")) {
                holder.txtEstado.setText("✓");
            }
            else {
                holder.txtEstado.setText(apiestado);
            }
            // Level -1 rows show the description as HTML with the female icon. The state is hidden
            // with INVISIBLE, so its column keeps its space.
            if (idNivel == -1) {
                holder.imgSilueta.setImageResource(R.drawable.ic_female);
                holder.txtDescripcion.setText(Html.fromHtml(item.get("descripcion").toString()));
                holder.txtEstado.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(new OnItemClickListener(position));
                convertView.setOnLongClickListener(new OnLongItemClickListener(position));
            }
            else {
                // Level 1 rows show the initial answers as HTML, the notepad icon and the previous
                // situation. Any exception here, such as a missing preguntas_respuestas_iniciales
                // key, is printed, and the row keeps whatever was set before it.
                if (idNivel == 1) {
                    try {
                        holder.txtDescripcion.setText(Html.fromHtml(item.get("preguntas_respuestas_iniciales").toString()));
                        holder.imgSilueta.setImageResource(R.drawable.ic_notepad);
                        holder.txtSituacion.setText(Html.fromHtml("<b>SITUACION ANTERIOR:</b> " + item.get("situacion")));
                        switch (item.get("apiestado").toString())
                        {
                            // ELABORADO is shown as PENDIENTE on the error colour.
                            case "ELABORADO":
                                convertView.findViewById(R.id.list_state).setBackgroundColor(
                                        MyApplication.getContext().getResources().getColor(R.color.colorError));
                                holder.txtEstado.setText("PENDIENTE");
                                break;
                            case "CONCLUIDO":
                                // CONCLUIDO ends on the success colour whatever id_nivel holds,
                                // but id_nivel must still be an Integer for the cast.
                                if ((int)item.get("id_nivel") != 1) {
                                    convertView.findViewById(R.id.list_state).setBackgroundColor(
                                            MyApplication.getContext().getResources().getColor(R.color.colorSucess));
                                }
                                holder.txtEstado.setText("CONCLUIDO");
                                convertView.findViewById(R.id.list_state).setBackgroundColor(
                                        MyApplication.getContext().getResources().getColor(R.color.colorSucess));
                                break;

                            default:
                                // Every other state paints the state view with the plain list
                                // colour.
                                holder.txtEstado.setBackgroundColor( activity.getResources().getColor(R.color.color_list));
                                break;
                        }

                        convertView.setOnClickListener(new OnItemClickListener(position));
                        convertView.setOnLongClickListener(new OnLongItemClickListener(position));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // These listeners replace any set above, so every data row at every level reports taps
            // and long presses with its current position. The shared swipe detector is attached
            // here as well.
            convertView.setOnClickListener(new OnItemClickListener(position));
            convertView.setOnLongClickListener(new OnLongItemClickListener(position));
            convertView.setOnTouchListener(swipeDetector);
        }
        else {
            // For the message row, texts are cleared and the icon and state are hidden with GONE,
            // so they take no space and the message is centred alone.
            holder.txtDescripcion.setText("");
            holder.txtEstado.setText("");
            holder.imgSilueta.setVisibility(View.GONE);
            holder.txtEstado.setVisibility(View.GONE);
            holder.txtValor.setGravity(Gravity.CENTER_HORIZONTAL);
            // Each known level has its own message; for example, level 0 shows "Sin viviendas.".
            switch (idNivel)
            {
                case -1:
                    holder.txtValor.setText("Sin usuarios.");
                    break;

                case 0:
                    holder.txtValor.setText("Sin viviendas.");
                    break;

                case 1:
                    holder.txtValor.setText("Sin boletas.");
                    break;

                case 2:
                    holder.txtValor.setText("Sin miembros del hogar.");
                    break;
            }

        }
        return convertView;
    }

    /**
     * Returning true consumes the long press, so no click or swipe handling follows it.
     */
    private class OnLongItemClickListener  implements View.OnLongClickListener {
        private int mPosition;
        OnLongItemClickListener(int position){
            mPosition = position;
        }

        @Override
        public boolean onLongClick(View arg0) {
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
                // The shared detector's last action decides: RL calls onLeft, LR calls onRight and
                // None calls onItemClick, each only on a host that implements the matching
                // interface.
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
     * Caches a row's views after inflation so that rebinding skips findViewById.
     */
    public static class ViewHolder {
       public TextView txtValor;
       public TextView txtDescripcion;
       public TextView txtEstado;
       public ImageView imgSilueta;
       public TextView txtSituacion;
       public Button btnObservacion;
    }
}
