/*
 * Lists the signed-in passenger's saved addresses and lets them reuse or delete one.
 * obtenerFavoritos resets the list and publishes a list request through the MqttConnector; it only
 * sends the request, and cargarListaFavoritos, which takes pipe-separated rows, fills the items
 * list behind the adapter. Tapping a row opens OptionsActivity with that address as origin. A long
 * press asks for confirmation, publishes a delete command and requests the list again. Without the
 * logged-in flag the screen shows a notice and closes without setting up the list.
 */
package com.galnotor.pasajero.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.pasajero.R;
import com.galnotor.pasajero.adapters.FavoriteAdapter;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.models.Favorite;
import com.galnotor.pasajero.ui.TypefaceSpan;
import com.galnotor.pasajero.utils.DialogUtils;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends AppCompatActivity {

    /**
     * Raw List backing the adapter; obtenerFavoritos replaces it with a new ArrayList and
     * cargarListaFavoritos appends Favorite objects to it.
     */
    private List items;
    private FavoriteAdapter adapter;
    private ListView listView;
    /**
     * One builder serves every long-press confirmation, so each long press sets its icon, title,
     * message and buttons again before showing.
     */
    private AlertDialog.Builder ad;
    private Gson gson;
    private String usuario;
    private String password;
    private TextView txtFavoriteEmpty;

    private DialogUtils dialogUtils;
    private MqttConnector mqtt;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_logo);
        dialogUtils = new DialogUtils(this);

        mqtt = Utils.getMqttConnector(getApplicationContext(), this);

        txtFavoriteEmpty = (TextView) findViewById(R.id.txtFavoriteEmpty);

        // When not logged in only the notice dialog is set up: listView, items and adapter stay
        // null, no request is sent, and closing the dialog finishes the activity.
        boolean usuarioLogueado = Config.readConfigBoolean(getApplicationContext(), Config.keyLoggedIn);
        if (!usuarioLogueado){
            dialogUtils.showInfoDialog(
                    getString(R.string.inicio_sesion),
                    getString(R.string.favoritos_inicio_sesion),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });

        } else {

            gson = new Gson();
            listView = (ListView)findViewById(R.id.listView);
            usuario = Config.readConfigString(getApplicationContext(), Config.keyUser);
            password = Config.readConfigString(getApplicationContext(), Config.keyPassword);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> adapter, View view,
                                        int position, long arg) {
                    // Takes the Favorite at the tapped position from the current adapter and
                    // starts a search from it.
                    Favorite item = (Favorite) listView.getAdapter().getItem(position);
                    buscarTaxi(item);
                }
            });

            ad = new AlertDialog.Builder(this);
            listView.setLongClickable(true);
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {

                    // Declared final so the confirm listener can read the chosen favourite when
                    // the dialog button is pressed later.
                    final Favorite favorito_eliminar =(Favorite) arg0.getAdapter().getItem(arg2);
                    ad.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.confirmar))
                            .setMessage(getString(R.string.favoritos_eliminar))
                            .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    //eliminar
                                                JSONObject params = new JSONObject();
                                                try {
                                                    params.put("idDireccion", favorito_eliminar.getidDireccion());
                                                } catch (JSONException e) {
                                                }

                                                // Delete message fields in order: command, app id,
                                                // email, password, IMEI and the address id, 6 in
                                                // all.
                                                ArrayList<String> l = new ArrayList<String>();
                                                l.add("CO=FVB");
                                                l.add(Utils.getAppId(FavoriteActivity.this, getApplicationContext()));
                                                l.add(Utils.getUserEmail(FavoriteActivity.this));
                                                l.add(Utils.getUserPassword(FavoriteActivity.this));
                                                l.add(Utils.getIMEI(FavoriteActivity.this));
                                                l.add(favorito_eliminar.getidDireccion());

                                                String msg = Utils.createPipeSeparator(l);
                                                if(!msg.equals("")) {
                                                    boolean success = mqtt.publishMessage(Utils.getMqttChannel(FavoriteActivity.this,getApplicationContext()), msg, null);
                                                    if (!success) {
                                                        Toast.makeText(FavoriteActivity.this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                                                    }
                                                }


                                    // The list is requested again right after the delete publish,
                                    // whether or not it succeeded; a failure only shows a toast.
                                    obtenerFavoritos();

                                }})
                            .setNegativeButton(getString(R.string.no), null)
                            .show();
                    // Returning true consumes the long press, so the tap listener does not also
                    // start a search.
                    return true;
                }
            });

            obtenerFavoritos();
        }

    }


    /**
     * Opens OptionsActivity with the favourite as trip origin. The extra keys mix underscore and
     * camel-case names and must match exactly the keys the receiving screen reads. finish()
     * removes this screen, so back does not return to the list.
     */
    private void buscarTaxi(Favorite item) {
        Intent buscar = new Intent(this, OptionsActivity.class);
        buscar.putExtra("origen_calle", item.getCalle());
        buscar.putExtra("origenNumero", item.getNumero());
        buscar.putExtra("origenReferencia", item.getReferenciaOrigen());
        buscar.putExtra("origen_lat", item.getLatitud());
        buscar.putExtra("origen_long", item.getLongitud());
        startActivity(buscar);
        finish();
    }



    /**
     * Each call builds a fresh list and adapter, dropping every shown row before the request goes
     * out, so the clear and notify act on the new empty list. The request holds command, app id,
     * email, password and IMEI; it is sent with the two-argument publishMessage, and a failed
     * publish is not reported.
     */
    private void obtenerFavoritos() {
        items = new ArrayList<Favorite>();
        adapter = new FavoriteAdapter(this, items);
        listView.setAdapter(adapter);
        items.clear();
        adapter.notifyDataSetChanged();
        // procesa datos
                    ArrayList<String> l = new ArrayList<String>();
                    l.add("CO=FVL");
                    l.add(Utils.getAppId(FavoriteActivity.this,getApplicationContext()));
                    l.add(Utils.getUserEmail(FavoriteActivity.this));
                    l.add(Utils.getUserPassword(FavoriteActivity.this));
                    l.add(Utils.getIMEI(FavoriteActivity.this));

                    String msg = Utils.createPipeSeparator(l);
                    if(!msg.equals("")) {
                        boolean success = mqtt.publishMessage(Utils.getMqttChannel(FavoriteActivity.this,getApplicationContext()), msg);
                        if (!success) {

                        }
                    }

    }

    /**
     * Runs its work on the UI thread because it changes views and the adapter's data. Each entry
     * must split on the pipe into at least seven fields: id, name, street, number, reference,
     * latitude, longitude. For "7|Home|Main St|100|corner|-34.90|-56.16" it adds a Favorite with
     * id "7" at -34.90, -56.16. Fewer fields make get throw, and non-numeric coordinates make
     * parseDouble throw.
     */
    public void cargarListaFavoritos(final ArrayList<String> lista) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                    // An empty list shows the empty-state text; any rows hide it.
                    if (lista.size() == 0){
                        txtFavoriteEmpty.setVisibility(View.VISIBLE);
                    }
                    else {
                        txtFavoriteEmpty.setVisibility(View.GONE);
                    }

                    for ( int i = 0; i < lista.size(); i++ )
                    {
                        ArrayList<String> row = Utils.splitPipeText(lista.get(i));
                        String id = row.get(0);
                        String nombre = row.get(1);
                        String direccion = row.get(2);
                        String numero = row.get(3);
                        String referencia = row.get(4);
                        String lat = row.get(5);
                        String lng = row.get(6);

                        // The sixth constructor argument is always passed as an empty string.
                        Favorite fav = new Favorite(id,nombre,direccion, numero,referencia, "" ,
                                Double.parseDouble(lat), Double.parseDouble(lng));
                        items.add(fav);
                    }
                    // Rows are appended to whatever items already holds, and one notify after the
                    // loop refreshes the view.
                    adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen adds no options menu items of
        // its own.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; any other item goes to the default
        // handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar(Activity mActivity) {
        SpannableString s = new SpannableString(getString(R.string.vet));

        s.setSpan(new TypefaceSpan(mActivity, "OpenSans-Italic.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
