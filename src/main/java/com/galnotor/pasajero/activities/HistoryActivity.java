/*
 * Requests the signed-in user's past trips from the server over MQTT and lists them. onCreate
 * publishes one pipe-separated request with the command, app id, stored email and password, and
 * device id. The reply arrives later, from outside this class, through cargarListaHistorial. That
 * method turns each row into a three-line string and shows the empty-state text when no rows come
 * back.
 */
package com.galnotor.pasajero.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotor.pasajero.R;
import com.galnotor.pasajero.models.History;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.Utils;

import java.util.ArrayList;

/**
 * Viajes anteriores del usuario, según el servidor (CO=HTL).
 */
public class HistoryActivity extends AppCompatActivity {

    private ListView listView;
    private TextView txtHistoryEmpty;
    private MqttConnector mqtt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_logo);

        // Passing this activity hands it to the shared connector, which on reuse is switched to
        // the screen now being shown (see Utils.getMqttConnector).
        mqtt = Utils.getMqttConnector(getApplicationContext(), this);

        listView = (ListView) findViewById(R.id.listView);
        txtHistoryEmpty = (TextView) findViewById(R.id.txtHistoryEmpty);

        ArrayList<String> l = new ArrayList<String>();
        l.add("CO=HTL");
        l.add(Utils.getAppId(this, getApplicationContext()));
        l.add(Utils.getUserEmail(this));
        l.add(Utils.getUserPassword(this));
        l.add(Utils.getIMEI(this));

        // Fields are joined with '|' in this order, and a null field becomes empty: a missing
        // password gives "CO=HTL|app|mail||id".
        String msg = Utils.createPipeSeparator(l);
        if (!msg.equals("")) {
            mqtt.publishMessage(Utils.getMqttChannel(this, getApplicationContext()), msg);
        }
    }

    // Cada elemento: fecha|lat|lng|chofer|referencia|número de taxi|calle|número de puerta
    public void cargarListaHistorial(final ArrayList<String> lista) {
        // The list may be delivered off the main thread, and views may only be touched on the UI
        // thread, so all parsing and display happen inside this Runnable.
        this.runOnUiThread(new Runnable() {
            public void run() {
                ArrayList<String> filas = new ArrayList<String>();
                for (int i = 0; i < lista.size(); i++) {
                    ArrayList<String> row = Utils.splitPipeText(lista.get(i));
                    // Each row must split into at least eight fields, and fields 1 and 2 must be
                    // numbers. A shorter row throws IndexOutOfBoundsException, and a non-numeric
                    // coordinate throws NumberFormatException.
                    History viaje = new History(row.get(0), Double.parseDouble(row.get(1)), Double.parseDouble(row.get(2)),
                            row.get(3), row.get(4), row.get(5), row.get(6), row.get(7));
                    filas.add(viaje.getFechaSolicitud() + "\n"
                            + viaje.getDireccion() + " " + viaje.getNumeroPuerta() + "\n"
                            + viaje.getNombreChofer() + " - Taxi " + viaje.getNumeroTaxi());
                }
                // An empty reply list leaves filas empty, so the "no trips" text is shown over an
                // empty adapter.
                txtHistoryEmpty.setVisibility(filas.isEmpty() ? View.VISIBLE : View.GONE);
                listView.setAdapter(new ArrayAdapter<String>(HistoryActivity.this, android.R.layout.simple_list_item_1, filas));
            }
        });
    }
}
