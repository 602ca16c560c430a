/*
 * Callbacks an adapter makes on its host when the row at a position is swiped left or right.
 */
package bo.gob.ine.sice.eh2016.adaptadores;

public interface AdapterMove {
    void onLeft(int mPosition);
    void onRight(int mPosition);
}
