/*
 * Checks whether the device has a connected network and, when it does not, offers a dialog that
 * opens the system wireless settings. Both methods work through the Activity given to the
 * constructor: it supplies the connectivity service, the strings and the context that starts the
 * settings screen, so that Activity must still be alive when either method is called.
 */
package com.galnotor.pasajero.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.galnotor.pasajero.R;

public class ValidadorConexion {

    private Activity activity;

    public ValidadorConexion(Activity activity) {
        this.activity = activity;
    }

    public boolean estaConectadoInternet() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // first; a network that exists but is still connecting also counts as offline.
        return info != null && info.isConnected();
    }

    // Ofrece abrir la configuración de red del dispositivo
    public void mostrarAlertaConfiguracionesRed() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.sin_internet))
                .setMessage(activity.getString(R.string.fallo_internet))
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK leaves the app for the system settings; the dialog does not check the
                        // connection again afterwards.
                        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancelar), null)
                .show();
    }
}
