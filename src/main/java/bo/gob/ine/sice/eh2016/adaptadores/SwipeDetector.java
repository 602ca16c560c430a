package bo.gob.ine.sice.eh2016.adaptadores;

import android.view.MotionEvent;
import android.view.View;

/**
 * Detecta un deslizamiento horizontal sobre la vista a la que se asigna como OnTouchListener.
 * Sin asignar, getAction() siempre devuelve None.
 */
public class SwipeDetector implements View.OnTouchListener {
    public enum Action { LR, RL, None }

    private static final int MIN_DISTANCE = 100;
    private float downX;
    private Action action = Action.None;

    public Action getAction() {
        return action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                action = Action.None;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                if (Math.abs(deltaX) > MIN_DISTANCE) action = deltaX > 0 ? Action.LR : Action.RL;
                break;
        }
        // No consume el evento, asi el click de la fila lee la accion
        return false;
    }
}
