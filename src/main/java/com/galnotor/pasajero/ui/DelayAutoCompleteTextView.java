/*
 * Debounces suggestion filtering. Every text change cancels the pending filter request and
 * schedules a new one 750 ms later, so the superclass filters only after the user pauses typing,
 * and only with the latest text.
 */
package com.galnotor.pasajero.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * Filtra las sugerencias recién cuando el usuario hace una pausa al escribir.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int AUTOCOMPLETE_DELAY = 750;

    /**
     * Runs on the main looper. It calls the superclass method directly, bypassing the override
     * below, so handling a message does not schedule another one; arg1 carries the original
     * keyCode.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Keys typed at 0, 200 and 400 ms each replace the previous message, so filtering runs
        // once, at about 1150 ms, with the full text.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY);
    }
}
