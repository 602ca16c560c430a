/*
 * Callbacks an adapter makes on its host activity for taps and long presses on a row.
 */
package bo.gob.ine.sice.eh2016.adaptadores;

public interface AdapterEvents {
    void onItemClick(int mPosition);
    void onLongItemClick(int mPosition);
}
