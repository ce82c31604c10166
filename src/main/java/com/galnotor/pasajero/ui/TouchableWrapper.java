package com.galnotor.pasajero.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Envuelve la vista del mapa y avisa a su actividad cuando termina un toque sobre el mapa.
 */
public class TouchableWrapper extends FrameLayout {

    public interface UpdateMapAfterUserInterection {
        void onUpdateMapAfterUserInterection();
    }

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && getContext() instanceof UpdateMapAfterUserInterection) {
            ((UpdateMapAfterUserInterection) getContext()).onUpdateMapAfterUserInterection();
        }
        return handled;
    }
}
