/*
 * Shows dialogs on the activity given to the constructor, with strings taken from that activity's
 * resources.
 */
package com.galnotor.pasajero.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galnotor.pasajero.R;

public class DialogUtils {

    private Activity activity;

    public DialogUtils(Activity activity) {
        this.activity = activity;
    }

    // Diálogo con un solo botón, que llama al listener
    public void showInfoDialog(String titulo, String texto, DialogInterface.OnClickListener listener) {
        // Not cancelable, so back or an outside touch cannot dismiss it. The OK button is the only
        // way out and calls the listener; a null listener only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMessage(texto)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), listener)
                .show();
    }
}
