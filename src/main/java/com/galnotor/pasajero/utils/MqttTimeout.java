package com.galnotor.pasajero.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galnotor.pasajero.R;

/**
 * Espera la respuesta a un mensaje MQTT: iniciar arranca la espera y finishear la detiene.
 * Si vence sin respuesta, se avisa en la actividad (con un toast o un diálogo) y se corre el evento, si hay.
 */
public class MqttTimeout {

    private static final long ESPERA = 20000;

    private final Activity activity;
    private final boolean avisar;
    private final boolean comoToast;
    private final Runnable evento;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable vencido = new Runnable() {
        @Override
        public void run() {
            if (avisar) {
                String texto = activity.getString(R.string.sin_respuesta);
                if (comoToast) {
                    Toast.makeText(activity, texto, Toast.LENGTH_LONG).show();
                } else {
                    Utils.showError(activity, activity, "", texto);
                }
            }
            if (evento != null) {
                evento.run();
            }
        }
    };

    public MqttTimeout(Activity activity, boolean avisar, boolean comoToast, Runnable evento) {
        this.activity = activity;
        this.avisar = avisar;
        this.comoToast = comoToast;
        this.evento = evento;
    }

    public void iniciar() {
        handler.removeCallbacks(vencido);
        handler.postDelayed(vencido, ESPERA);
    }

    public void finishear() {
        handler.removeCallbacks(vencido);
    }
}
