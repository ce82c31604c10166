/*
 * Shows the trip summary once a taxi is assigned: origin, destination, driver name, plate, car and
 * a driver photo fetched in the background, all taken from the launching intent's extras. The
 * passenger can save the origin as a favourite address or send a star rating with a comment. Both
 * are sent as pipe-separated command strings, published through the MqttConnector set up in
 * onCreate, so onCreate must run before either action. A successful rating shows a thank-you
 * dialog that closes the screen, since the back key does nothing here, and rankingERROR reports
 * failures on the UI thread.
 */
package com.galnotor.pasajero.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.pasajero.BuildConfig;
import com.galnotor.pasajero.R;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.ui.ButtonPlus;
import com.galnotor.pasajero.ui.EditTextPlus;
import com.galnotor.pasajero.utils.DialogUtils;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.MyMenuHandler;
import com.galnotor.pasajero.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class BoardActivity extends AppCompatActivity {

    private ImageView imgTaxista;
    private DialogUtils dialogUtils;
    private String origenCalle;
    private String origenNumero;
    private String origenReferencia;
    private String destinoReferencia;
    private String incentivo;
    private double latitudArribo;
    private double longitudArribo;
    private String taxiId;
    private String taxiNumero;
    private String taxiMatricula;
    private String taxiMarca;
    private String taxiModelo;
    private String taxiAnio;
    private String taxiChoferNombre;
    private String taxiChoferTelefono;
    private String taxiChoferUriFoto;
    private String costo;
    private String costofinal;
    private String UUID;
    private String empresa;
    private String color;
    private String userId;

    private MqttConnector mqtt;
    private MyMenuHandler mMenuHandler;

    private ButtonPlus btnBoardFavoritos;

    /**
     * Set once a rating has been sent so repeated taps publish only one rating; it is cleared
     * again only when publishing fails.
     */
    private boolean yaRankeado=false;


    FloatingActionButton fabAddFav;
    FloatingActionButton fabCalificar;

    private ImageView imgEmpresa;

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_board);
        // Records this screen in MapActivity's static lastScreen field, so code reading that field
        // can tell the passenger reached the boarding summary.
        MapActivity.lastScreen = MapActivity.LastScreen.BOARD;

        // Menu preparation and item selection are both delegated to this handler.
        mMenuHandler= new MyMenuHandler(this,getApplicationContext());

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_logo);

        // obtiene datos enviados de la pantalla anterior
        origenCalle         = getIntent().getExtras().getString("origenCalle");
        origenNumero        = getIntent().getExtras().getString("origenNumero");
        origenReferencia    = getIntent().getExtras().getString("origenReferencia");
        destinoReferencia   = getIntent().getExtras().getString("destinoReferencia");
        // getDouble yields 0.0 when a key is absent, so missing coordinates become 0,0 rather than
        // an error.
        latitudArribo       = getIntent().getExtras().getDouble("latitudArribo");
        longitudArribo      = getIntent().getExtras().getDouble("longitudArribo");
        incentivo           = getIntent().getExtras().getString("incentivo");
        TextView txtOrigen  = (TextView) findViewById(R.id.txtOrigen);
        TextView txtDestino = (TextView) findViewById(R.id.txtDestino);
        txtOrigen.setText(origenCalle + " " + origenNumero);
        txtDestino.setText(destinoReferencia);

        // Brand, model, year and photo URL are used below with length() or isEmpty(), so these
        // extras must be present; Bundle.getString returns null for a missing key.
        taxiId              = getIntent().getExtras().getString("taxiId");
        taxiNumero          = getIntent().getExtras().getString("taxiNumero");
        taxiMatricula       = getIntent().getExtras().getString("taxiMatricula");
        taxiMarca           = getIntent().getExtras().getString("taxiMarca");
        taxiModelo          = getIntent().getExtras().getString("taxiModelo");
        taxiAnio            = getIntent().getExtras().getString("taxiAnio");
        taxiChoferNombre    = getIntent().getExtras().getString("taxiChoferNombre");
        taxiChoferTelefono  = getIntent().getExtras().getString("taxiChoferTelefono");
        taxiChoferUriFoto   = getIntent().getExtras().getString("taxiChoferUriFoto");
        costo               = getIntent().getExtras().getString("costo");
        costofinal          = getIntent().getExtras().getString("costofinal");
        UUID                = getIntent().getExtras().getString("UUID");
        empresa             = getIntent().getExtras().getString("empresa");

        color               = getIntent().getExtras().getString("color");


        TextView txtTaxistaNombre = (TextView) findViewById(R.id.txtNombreTaxista);
        TextView txtTaxiNumero = (TextView) findViewById(R.id.txtNroTaxi);
        TextView txtTaxiAuto = (TextView) findViewById(R.id.txtAutoTaxista);

        txtTaxistaNombre.setText(taxiChoferNombre);
        // The field meant for the taxi number is filled with the plate value, not taxiNumero.
        txtTaxiNumero.setText(taxiMatricula);

        // The whole car row is hidden only when brand, model and year are all empty; otherwise
        // brand "A", model "B", year "2015" becomes "A B (2015)", and just "A B" when the year is
        // empty.
        if(taxiMarca.length() == 0 && taxiModelo.length() == 0 && taxiAnio.length() == 0) {
            TableRow tr2 = (TableRow) findViewById(R.id.tableRow3);
            tr2.setVisibility(View.GONE);

        }
        else{
            //Auto
            String datosTaxi = taxiMarca + " " + taxiModelo;
            if (taxiAnio.length() != 0){
                datosTaxi = datosTaxi + " (" + taxiAnio + ")";
            }
            txtTaxiAuto.setText(datosTaxi);
        }

        TableLayout layout = (TableLayout) findViewById(R.id.tblDatos2);

        // Kept in a field so addFav can disable it while an add-favourite request is going out.
        btnBoardFavoritos = (ButtonPlus)findViewById(R.id.btnBoardFavoritos);
        //VoyEnTaxi Costo
        if (costo != "" ){
        }

        imgTaxista  = (ImageView) findViewById(R.id.imgTaxista);

        //Recupera la imagen del móvil
        if (taxiChoferUriFoto.isEmpty() || taxiChoferUriFoto.equals("url")) {

            // An empty URL or the literal placeholder "url" means there is no photo, so the image
            // view is removed from the layout.
            imgTaxista.setVisibility(View.GONE);
        }else{
            // Downloads and decodes the photo off the UI thread; onPostExecute then runs on the UI
            // thread, where the view may be touched.
            new AsyncTask<String, Void, Void>() {

                Bitmap img;

                @Override
                protected Void doInBackground(String... params) {
                    try {
                        // The URL content is cast to InputStream and closed by try-with-resources;
                        // any failure, whether a bad URL, an I/O error or a non-stream content
                        // type, is caught and leaves img null.
                        try (InputStream foto = (InputStream) new URL(params[0]).getContent()) {
                            img = BitmapFactory.decodeStream(foto);
                        }
                    } catch (Exception e) {
                        img = null;
                    }
                    return null;
                }

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // A null bitmap, from a failed download or undecodable data, leaves the view
                    // with the image the layout gave it.
                    if (img != null) {
                        imgTaxista.setImageBitmap(img);
                        imgTaxista.setScaleType(ImageView.ScaleType.MATRIX);
                    }

                }

            }.execute(taxiChoferUriFoto);
        }

        RatingBar ratingBar = (RatingBar) findViewById(R.id.ranking);
        // Each visit starts at zero stars, so calificar sends 0 unless the passenger moves the
        // bar.
        ratingBar.setRating(0);
        dialogUtils = new DialogUtils(this);
        // The activity is passed along with the context; this one connector is used for every
        // publish in addFav and calificar.
        mqtt = Utils.getMqttConnector(getApplicationContext(), this);

        //VoyEnTaxi
        if (BuildConfig.FLAVOR.equals("voyentaxi")){
            fabAddFav = (FloatingActionButton)findViewById(R.id.fabAddFav);
            fabAddFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFav();
                }
            });
            fabCalificar = (FloatingActionButton)findViewById(R.id.fabCalificar);
            fabCalificar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificar();
                }
            });
    }

    }




    public void addFav(){

        // Asks for a name in a dialog with a text field and, on OK, publishes an add-favourite
        // command for the trip origin together with the arrival coordinates.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.guardar_como);
        alert.setMessage(R.string.favoritos_nombre_direccion);

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                // An empty name falls back to the default favourite name string.
                if(value.isEmpty()) {
                    value = getString(R.string.favoritos_nombre_default);
                }


                //enviar MQTT
                btnBoardFavoritos.setEnabled(false);
                           //Se dan de alta las direcciones

                           ArrayList<String> l = new ArrayList<String>();
                           // The message carries no field names, so meaning comes from position
                           // alone: command, app id, email, password, IMEI, origin street, number,
                           // reference, favourite name, latitude, longitude, 11 in all;
                           // Double.toString turns -34.9 into "-34.9".
                           l.add("CO=FVA");
                           l.add(Utils.getAppId(BoardActivity.this, getApplicationContext()));
                           l.add(Utils.getUserEmail(BoardActivity.this));
                           l.add(Utils.getUserPassword(BoardActivity.this));
                           l.add(Utils.getIMEI(BoardActivity.this));
                           l.add(origenCalle);
                           l.add(origenNumero);
                           l.add(origenReferencia);
                           l.add(value);
                           l.add(Double.toString(latitudArribo));
                           l.add(Double.toString(longitudArribo));

                           String msg = Utils.createPipeSeparator(l);
                           // Publishes only when the joined string is non-empty. The favourites
                           // button was disabled before sending and is re-enabled only on a failed
                           // publish, so after a successful save it stays off and the same address
                           // cannot be sent twice from that button.
                           if (!msg.equals("")) {
                               boolean success = mqtt.publishMessage(Utils.getMqttChannel(BoardActivity.this, getApplicationContext()), msg, null);
                               if (!success) {
                                   btnBoardFavoritos.setEnabled(true);
                                   Toast.makeText(BoardActivity.this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                               }
                           }

            }});

        alert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Click handler taking a View; it opens the same naming dialog as the floating add button.
     */
    public void btnBoardFavoritos_Click(View view) {
        addFav();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and re-inflated on every preparation so items are not added twice;
        // the handler then adjusts it and supplies the return value.
        menu.clear();
        getMenuInflater().inflate(R.menu.logged, menu);
        return mMenuHandler.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mMenuHandler.onOptionsItemSelected(item);
    }

    /**
     * Sends the rating at most once. The flag is set before publishing so a second tap returns
     * immediately, and it is reset only when publishing fails, so the passenger can retry.
     */
    public void calificar(){

        if(yaRankeado)
            return;

        yaRankeado = true;

        Config.readConfigString(getApplicationContext(), Config.keyUser);
        Config.readConfigString(getApplicationContext(), Config.keyPassword);
        userId = Config.readConfigString(getApplicationContext(), Config.keyUserId);


        RatingBar rankingBar = (RatingBar) findViewById(R.id.ranking);
        // The rating is read at the moment of sending, so whatever the bar shows then is what goes
        // out.
        final float ranking = rankingBar.getRating();

        EditTextPlus editComentarios = (EditTextPlus) findViewById(R.id.txtComentarios);
        String comentario = editComentarios.getText().toString();


        //enviar MQTT
                    ArrayList<String> l = new ArrayList<String>();
                    l.add("CO=RC");
                    l.add(Utils.getAppId(BoardActivity.this,this));
                    l.add(Utils.getUserEmail(this));
                    l.add(Utils.getUserPassword(this));
                    l.add(Utils.getIMEI(this));
                    // Stars are rounded to a whole number with Math.round, so 3.5 becomes "4" and
                    // 3.4 becomes "3"; the message holds command, app id, email, password, IMEI,
                    // stars and comment, 7 fields.
                    l.add(Integer.toString(Math.round(ranking)));
                    l.add(comentario);

                    String msg = Utils.createPipeSeparator(l);
                    // Only a failed publish returns early; in every other case, including when
                    // nothing was sent, the flow goes on to the thank-you dialog.
                    if(!msg.equals("")) {
                        boolean success = mqtt.publishMessage(Utils.getMqttChannel(this, getApplicationContext()), msg, null);
                        if (!success) {
                            yaRankeado = false;
                            Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

        // Closing the thank-you dialog finishes the activity, which is how this screen ends after
        // rating because the back key is ignored.
        dialogUtils.showInfoDialog(
                getString(R.string.gracias),
                getString(R.string.mensaje_gracias),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });


    }

    /**
     * View click handler that submits the rating through calificar, so it follows the same
     * send-once rule.
     */
    public void btnAceptar_Click(View v){
        calificar();
    }

    // bloquea el boton de "atras" del celular
    @Override
    public void onBackPressed() {
    }

    public void rankingOK() {
    }

    /**
     * Can be called from any thread: the error display is posted to the UI thread, with an empty
     * title and the given text as the message.
     */
    public void rankingERROR(String mensaje) {
        final String msg = mensaje ;
        this.runOnUiThread(new Runnable() {
            public void run() {
                Utils.showError(getApplicationContext(),
                        BoardActivity.this,
                        "",
                        msg);

            }
        });
    }
}
