/*
 * Shows a pickup address taken from the launching intent, lets the user get a fare estimate and
 * destination, choose extra options and mark the address as a favorite, and then starts the search
 * screen with all of these values. onCreate fills the fields from the intent extras. onResume and
 * onActivityResult switch between the login and confirm buttons using the stored logged-in flag.
 * onActivityResult sorts each returned result by request code into a login refresh, an estimate
 * display, a destination, or the extra-option lists. searchTaxi checks the address fields, saves
 * the last pickup coordinates and builds the search intent; with the favorite toggle on, it first
 * asks for a name and publishes a favorite message over MQTT.
 */
package com.galnotor.pasajero.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnotor.pasajero.BuildConfig;
import com.galnotor.pasajero.R;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.models.Empresa;
import com.galnotor.pasajero.ui.ButtonPlus;
import com.galnotor.pasajero.ui.TextViewPlus;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.MyMenuHandler;
import com.galnotor.pasajero.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OptionsActivity extends AppCompatActivity {

    // Objects
    private Intent buscar;
    // UI References //
    private TextView txtOrigen;
    private TextView txtNumero;
    private TextView txtReferencia;
    private TextView txtReferenciaDestino;
    private TextView txtIncentivo;
    private Button btnFavorite;
    private Button btnLogin2;
    private Button btnConfirmarTaxi2;
    private ButtonPlus btnCancelar;
    private EditText mOrigen;
    private EditText mNumero;
    private EditText mReferencia;
    private MqttConnector mqtt;

    /**
     * Request codes that onActivityResult uses to tell returning screens apart, so each value must
     * differ from the others.
     */
    private static final int REQUEST_ESTIMADO = 100;
    private static final int REQUEST_MAS_OPCIONES = 101;
    private static final int REQUEST_LOGIN = 2;
    private static final int REQUEST_DESTINO= 102;

    // Data Values
    private double latitudArribo;
    private double longitudArribo;
    /**
     * Destination coordinates stay 0.0 until an estimate or destination result carries a "destino"
     * extra; searchTaxi sends whatever they hold.
     */
    private double latitudDestino;
    private double longitudDestino;
    /**
     * Set to "-1" in onCreate, and always overwritten with "0" in searchTaxi before it is sent as
     * the "empresa" extra.
     */
    private String empresa;
    /**
     * Empty string when the launching intent has no locality or an empty one; it is sent as
     * "origenLocalidad".
     */
    private String localidad;
    private List<Empresa> empresas;
    private TextViewPlus txtEstimado;
    private TextViewPlus lblDistancia;
    private TextViewPlus lblTextoEstimado;
    private HashMap<String, String> map;
    /**
     * Cached login state; each method that decides on it reads the flag from Config again first.
     */
    private boolean usuarioLogueado = false;
    /**
     * Unit cost that the token spinner multiplies by the selected position to show a total.
     */
    private double costoFicha;

    // Configuration Values //

    private String usuario;
    private String password;
    private String[] options;
    private ButtonPlus btnConfirmarTaxi;
    private ButtonPlus btnLogin;

    /**
     * Parallel lists in which the value at index i ("1" or "0") belongs to the key at index i;
     * both are empty until the options screen returns, and both are sent as ArrayList extras to
     * SearchActivity.
     */
    ArrayList<String> moreOptions = new ArrayList<String>();
    ArrayList<String> moreOptionsValues = new ArrayList<String>();

    /**
     * Builds the options menu and handles its items; this activity only picks which menu resource
     * to inflate.
     */
    private MyMenuHandler mMenuHandler;
    private Spinner fichas;
    private Spinner spinner;
    private TextView txtCostoFichas;
    private CheckBox chkViajeConFichas;
    private String[] optionsFichas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        mMenuHandler = new MyMenuHandler(this, getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_logo);

        // Connector used only to publish the favorite-address message in searchTaxi.
        mqtt = Utils.getMqttConnector(this.getApplicationContext(),this);

        txtOrigen = (TextView) findViewById(R.id.txtOrigen);
        txtOrigen.setHint(Html.fromHtml("<small>" +getString(R.string.direccion)+ "</small>"));
        txtNumero = (TextView) findViewById(R.id.txtNumero);
        txtNumero.setHint(Html.fromHtml("<small>" +getString(R.string.numero)+ "</small>"));
        txtReferenciaDestino = (TextView)findViewById(R.id.txtDestino);
        spinner = (Spinner) findViewById(R.id.spinEmpresa);


        // This local variable, not the field of the same name, is what the spinner listener writes
        // to.
        final TextView txtCostoFichas = (TextView) findViewById(R.id.lblFichas);
        fichas = (Spinner) findViewById(R.id.spinFichas);
        fichas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The total is unit cost times position, so position 0 always shows zero; for
                // example, 12.5 at position 3 gives 37.5, shown as "$ 37.50" (String.format uses
                // the default locale, which may print a comma as the decimal separator).
                double costoFichaSeleccionada = (costoFicha * position);
                txtCostoFichas.setText("$ " + String.format("%.2f", costoFichaSeleccionada));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        map = new HashMap<>();
        empresas = new ArrayList<>();

        txtEstimado = (TextViewPlus) findViewById(R.id.txtEstimado);
        lblDistancia = (TextViewPlus) findViewById(R.id.lblDistancia);
        lblTextoEstimado= (TextViewPlus) findViewById(R.id.lblTextoEstimado);

        // Local lookup for setting the hint; the field of the same name is filled only later, in
        // searchTaxi.
        final TextView txtReferencia = (TextView) findViewById(R.id.txtReferencia);
        txtReferencia.setHint(Html.fromHtml("<small>" + getString(R.string.referencia_hint)+ "</small>"));

        txtReferenciaDestino = (TextView) findViewById(R.id.txtDestino);
        txtReferenciaDestino.setHint(Html.fromHtml("<small>" + getString(R.string.destino_hint) + "</small>"));
        // Tapping the destination field or giving it focus opens the estimate flow, which needs
        // the user to be logged in.
        txtReferenciaDestino.setOnClickListener(onOnClickEvent);
        txtReferenciaDestino.setOnFocusChangeListener(onFocusChangeEvent);

        localidad = "";
        // The launching intent must carry extras, because a null getExtras() would throw here and
        // on the lines below.
        if ((getIntent().getExtras().getString("origen_localidad") != null) && !getIntent().getExtras().getString("origen_localidad").equals(""))
            localidad = getIntent().getExtras().getString("origen_localidad");

        String direccion = getIntent().getExtras().getString("origen_calle");
        // The "origen_calle" extra must be present; the "calculating" text and the not-found text
        // leave the field empty, so validation then asks the user for a street.
        if (!direccion.equals(getString(R.string.calculando)) && !direccion.equals("Calle no encontrada"))
            txtOrigen.setText(direccion);
        // Bundle.getDouble returns 0.0 when a key is absent, so missing coordinates become 0.0.
        latitudArribo = getIntent().getExtras().getDouble("origen_lat");
        longitudArribo = getIntent().getExtras().getDouble("origen_long");
        String numero = getIntent().getExtras().getString("origenNumero");
        if (numero != null)
            txtNumero.setText(numero);

        String referencia = getIntent().getExtras().getString("origenReferencia");
        if (referencia != null)
            txtReferencia.setText(referencia);

        String destino = getIntent().getExtras().getString("destinoReferencia");
        if (destino != null)
            txtReferenciaDestino.setText(destino);


        btnFavorite = (Button) findViewById(R.id.btnFavorite);
        btnConfirmarTaxi = (ButtonPlus) findViewById(R.id.btnConfirmarTaxi);
        btnLogin = (ButtonPlus) findViewById(R.id.btnLogin);
        btnCancelar = (ButtonPlus) findViewById(R.id.btnCancelarTaxi);

        // Flavor-specific buttons
        if (BuildConfig.FLAVOR.equals("voyentaxi")) {
            btnLogin2= (Button) findViewById(R.id.btnLogin2);
            btnConfirmarTaxi2 = (Button) findViewById(R.id.btnConfirmarTaxi2);
        }

        empresa = "-1";
    }

    @Override
    public void onResume(){
        super.onResume();

        // Read again on each resume, so coming back from login or any other screen updates which
        // button is shown.
        usuarioLogueado = Config.readConfigBoolean(this.getApplicationContext(), Config.keyLoggedIn);
        usuario = Config.readConfigString(this.getApplicationContext(), Config.keyUser);
        password = Config.readConfigString(this.getApplicationContext(), Config.keyPassword);


        // INVISIBLE keeps each button's layout space, so swapping them does not move the rest of
        // the screen.
        if (BuildConfig.FLAVOR.equals("voyentaxi")) {
            if (!usuarioLogueado) {
                btnConfirmarTaxi2.setVisibility(View.INVISIBLE);
                btnLogin2.setVisibility(View.VISIBLE);
            } else {
                btnLogin2.setVisibility(View.INVISIBLE);
                btnConfirmarTaxi2.setVisibility(View.VISIBLE);
            }
        } else {
            if (!usuarioLogueado) {
                btnConfirmarTaxi.setVisibility(View.INVISIBLE);
                btnLogin.setVisibility(View.VISIBLE);
            } else {
                btnLogin.setVisibility(View.INVISIBLE);
                btnConfirmarTaxi.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        // The menu is cleared and inflated again on every prepare, because the login state may
        // have changed since the last time.
        usuarioLogueado = Config.readConfigBoolean(this.getApplicationContext(), Config.keyLoggedIn);

        menu.clear();
        if (usuarioLogueado) getMenuInflater().inflate(R.menu.logged, menu);
        else getMenuInflater().inflate(R.menu.not_logged, menu);

        return mMenuHandler.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mMenuHandler.onOptionsItemSelected(item);
    }

    /**
     * A user who is not logged in gets a dialog whose OK opens login under REQUEST_LOGIN; a
     * logged-in user goes straight to the destination screen.
     */
    public void btnCalculoEstimado_Click (View v) {
        usuarioLogueado = Config.readConfigBoolean(this.getApplicationContext(), Config.keyLoggedIn);

        if (!usuarioLogueado) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.login);
            alert.setMessage(R.string.debes_ingresar);

            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent login = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(login, REQUEST_LOGIN);
                }
            });

            alert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            alert.show();

        } else {
            // The result returns under REQUEST_ESTIMADO, where the estimate, distance and
            // destination are shown.
            Intent destino = new Intent(this, ToActivity.class);
            destino.putExtra("latorigen", latitudArribo);
            destino.putExtra("longorigen", longitudArribo);
            destino.putExtra("origen",txtOrigen.getText().toString());
            destino.putExtra("origenNumero",txtNumero.getText().toString());
            startActivityForResult(destino, REQUEST_ESTIMADO);
        }
    }

    public void btnMasOpciones_Click (View v) {

        Intent mas_opciones = new Intent(this, MoreOptionsActivity.class);
        startActivityForResult(mas_opciones, REQUEST_MAS_OPCIONES);

    }

    /**
     * Its result returns under REQUEST_DESTINO, which sets the estimate text and destination but,
     * unlike the estimate branch, shows only the root8 group.
     */
    public void mostrarDestino () {

        Intent destino = new Intent(this, ToActivity.class);
        destino.putExtra("latorigen", latitudArribo);
        destino.putExtra("longorigen", longitudArribo);
        destino.putExtra("origen",txtOrigen.getText());
        startActivityForResult(destino, REQUEST_DESTINO);

    }

    private View.OnClickListener onOnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view argument is ignored by btnCalculoEstimado_Click, so passing null is enough.
            btnCalculoEstimado_Click(null);
        }
    };

    private View.OnFocusChangeListener onFocusChangeEvent = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Acts only when focus is gained; losing focus does nothing.
            if(hasFocus)
                btnCalculoEstimado_Click(null);
        }
    };


    public void btnCancelar_Click (View v) {
        // finish() only schedules the end of the activity, so the button is enabled again at once.
        btnCancelar.setEnabled(false);
        this.finish();
        btnCancelar.setEnabled(true);
    }

    public void btnConfirmar_Click (View v) {
        // searchTaxi runs to completion on this thread: it shows field errors, shows a dialog, or
        // starts the search; the button is enabled again after it returns.
        btnConfirmarTaxi.setEnabled(false);
        searchTaxi();
        btnConfirmarTaxi.setEnabled(true);
    }

    public void btnLogin_Click (View v) {
        btnLogin.setEnabled(false);
        Intent login = new Intent(this, LoginActivity.class);
        startActivityForResult(login,REQUEST_LOGIN);
        btnLogin.setEnabled(true);
    }
    /**
     * Flipped by btnFavorite_Click and read in searchTaxi to decide whether to save the address as
     * a favorite before searching.
     */
    boolean favToggleEsFavorita = false;
    public void btnFavorite_Click (View v) {
        favToggleEsFavorita = !favToggleEsFavorita;
        if(favToggleEsFavorita){
            btnFavorite.setBackgroundResource(R.drawable.ic_fav_full);
        }
        else{
            btnFavorite.setBackgroundResource(R.drawable.ic_fav_empty);
        }

    }

    /**
     * Checks the address fields, then, if the user is logged in, stores the pickup coordinates and
     * builds the SearchActivity intent from the screen's fields and state; otherwise it opens
     * login.
     */
    public void searchTaxi() {
        txtOrigen = (TextView)findViewById(R.id.txtOrigen);
        txtNumero = (TextView)findViewById(R.id.txtNumero);
        txtReferencia = (TextView)findViewById(R.id.txtReferencia);
        txtIncentivo = (TextView)findViewById(R.id.txtIncentivo);
        empresa = "0";
        // The same view ids, cast to EditText so that setError can mark the field that failed.
        mOrigen = (EditText)findViewById(R.id.txtOrigen);
        mNumero = (EditText)findViewById(R.id.txtNumero);
        mReferencia = (EditText)findViewById(R.id.txtReferencia);

        boolean cancel = false;
        View focusView = null;

        // Validate the origin address.
        if (TextUtils.isEmpty(txtOrigen.getText().toString())) {
            mOrigen.setError(getString(R.string.error_field_required));
            focusView = mOrigen;
            cancel = true;
        } else if (txtOrigen.getText().toString().length() < 2) {
            mOrigen.setError(getString(R.string.error_short_adress));
            focusView = mOrigen;
            cancel = true;
        }

        // The street number is required only while its field is visible.
        if ((txtNumero.getVisibility() != View.GONE) && TextUtils.isEmpty(txtNumero.getText().toString())) {
            mNumero.setError(getString(R.string.error_field_required));
            focusView = mNumero;
            cancel = true;
        }

        // A hidden number field gets a single space, so the extra and the favorite message carry
        // that instead of an empty string.
        if (txtNumero.getVisibility() == View.GONE) {
            txtNumero.setText(" ");
        }

        if (cancel) {
            // There was an error; focus the last form field with an error.
            if (focusView != null) focusView.requestFocus();
        } else {

            // This local variable holds a fresh read and hides the field of the same name.
            boolean usuarioLogueado = Config.readConfigBoolean(this.getApplicationContext(), Config.keyLoggedIn);

            if (usuarioLogueado) {

                // Stored as float, so only about seven significant digits of each coordinate are
                // kept.
                Config.writeConfigFloat(getApplicationContext(), Config.keyUltimaLatitud, (float) latitudArribo);
                Config.writeConfigFloat(getApplicationContext(), Config.keyUltimaLongitud, (float) longitudArribo);

                buscar  = new Intent(this, SearchActivity.class);

                buscar.putExtra("origenLocalidad", localidad);
                buscar.putExtra("origenCalle", txtOrigen.getText().toString());
                buscar.putExtra("origenNumero", txtNumero.getText().toString());
                buscar.putExtra("origenReferencia", txtReferencia.getText().toString());
                buscar.putExtra("destinoReferencia",txtReferenciaDestino.getText().toString());
                buscar.putExtra("incentivo", txtIncentivo.getText().toString());
                buscar.putExtra("latitudArribo", latitudArribo);
                buscar.putExtra("longitudArribo", longitudArribo);
                buscar.putExtra("latitudDestino", latitudDestino);
                buscar.putExtra("longitudDestino", longitudDestino);
                buscar.putExtra("moreOptions", moreOptions);
                buscar.putExtra("moreOptionsValues", moreOptionsValues);

                // Always "0", whatever the token spinner holds.
                final String fichasSel = "0";

                buscar.putExtra("viajeConFichas",fichasSel);

                buscar.putExtra("empresa",empresa);

                final String costo_estimado = txtEstimado.getText().toString();
                final RelativeLayout grupo = (RelativeLayout) findViewById(R.id.root8);
                // The estimate is sent only when root8 is visible, which onActivityResult sets
                // after an estimate or destination result.
                if(grupo.getVisibility() ==  View.VISIBLE)
                    buscar.putExtra("costoEstimado",costo_estimado);
                // With the favorite toggle on, the search starts only after OK; Cancel closes the
                // dialog and leaves the user on this screen.
                if(favToggleEsFavorita){
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);

                    alert.setTitle(R.string.guardar_como);
                    alert.setMessage(R.string.favoritos_nombre_direccion);

                    final EditText input = new EditText(this);
                    alert.setView(input);

                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString();
                            // An empty name falls back to the default favorite name.
                            if(value.isEmpty())
                                value = getString(R.string.favoritos_nombre_default);
                            // The message fields are positional, so the order of the adds here is
                            // the format that gets sent.
                            ArrayList<String> l = new ArrayList<String>();
                            l.add("CO=FVA");
                            l.add(Utils.getAppId(OptionsActivity.this,getApplicationContext()));
                            l.add(Utils.getUserEmail(OptionsActivity.this));
                            l.add(Utils.getUserPassword(OptionsActivity.this));
                            l.add(Utils.getIMEI(OptionsActivity.this));
                            l.add(txtOrigen.getText().toString());
                            l.add(txtNumero.getText().toString());
                            l.add(txtReferencia.getText().toString());
                            l.add(value);
                            l.add(Double.toString(latitudArribo));
                            l.add(Double.toString(longitudArribo));

                            // Save the address as a favorite, then continue with the search
                            String msg = Utils.createPipeSeparator(l);
                            // The message is published only when the joined string is not empty;
                            // the search starts after this either way.
                            if(msg.equals("")== false){
                                if(!mqtt.publishMessage(Utils.getMqttChannel(OptionsActivity.this,getApplicationContext()) , msg, null)){

                                }
                            }
                            // finish() after starting the search means Back does not return to
                            // this screen.
                            startActivity(buscar);
                            finish();
                        }
                    });

                    alert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    alert.show();
                }
                else{
                    startActivity(buscar);
                    finish();
                }
            } else {
                // After login returns, only the buttons are refreshed, so the user must press
                // confirm again to search.
                Intent loginActivity = new Intent(this, LoginActivity.class);
                startActivityForResult(loginActivity,REQUEST_LOGIN);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK refreshes the buttons; a cancelled login leaves them as they were.
        if (requestCode == REQUEST_LOGIN) {

            if (resultCode == RESULT_OK) {
                usuarioLogueado = Config.readConfigBoolean(this.getApplicationContext(), Config.keyLoggedIn);

                if (BuildConfig.FLAVOR.equals("voyentaxi")) {
                    if (!usuarioLogueado) {
                        btnConfirmarTaxi2.setVisibility(View.INVISIBLE);
                        btnLogin2.setVisibility(View.VISIBLE);
                    } else {
                        btnLogin2.setVisibility(View.INVISIBLE);
                        btnConfirmarTaxi2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!usuarioLogueado) {
                        btnConfirmarTaxi.setVisibility(View.INVISIBLE);
                        btnLogin.setVisibility(View.VISIBLE);
                    } else {
                        btnLogin.setVisibility(View.INVISIBLE);
                        btnConfirmarTaxi.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else if(requestCode == REQUEST_ESTIMADO) {
            // Once extras exist, "estimado" must be present, or the equals calls throw; "-1.0"
            // means no estimate and "-2.0" means no service.
            if ((data != null) && (data.getExtras() != null)) {
                String estimado = data.getExtras().getString("estimado");
                // START//
                if ((!estimado.equals("-1.0")) && (!estimado.equals("-2.0"))) {
                    lblDistancia.setVisibility(View.VISIBLE);
                    txtEstimado.setVisibility(View.VISIBLE);

                    // The discounted price comes first, then the full price; for example "90" and
                    // "100" give "$90  - $100", and only "100" gives "$100".
                    String estimadodesc = data.getExtras().getString("estimadodescuento");
                    String est = "";
                    if (!TextUtils.isEmpty(estimadodesc))
                        est = "$" + estimadodesc;
                    if (!est.isEmpty() && !TextUtils.isEmpty(estimado))
                        est += "  - ";
                    if (!TextUtils.isEmpty(estimado))
                        est += "$" + estimado;

                    txtEstimado.setText(est);

                    String distancia = data.getExtras().getString("distancia");
                    String tiempo    = data.getExtras().getString("tiempo");

                    String texto = data.getExtras().getString("texto");

                    String distanciastr = "";

                    // For example, "5.2" and "12" give "5.2kms. - 12mins."; either part is left
                    // out when empty.
                    if (!TextUtils.isEmpty(distancia))
                        distanciastr = distancia + "kms.";
                    if (!TextUtils.isEmpty(distancia) && !TextUtils.isEmpty(tiempo))
                        distanciastr += " - ";
                    if (!TextUtils.isEmpty(tiempo))
                        distanciastr += tiempo + "mins.";

                    lblDistancia.setText(distanciastr);

                    lblTextoEstimado.setText(texto);

                } else {
                    // The sentinel is replaced by a readable message that is shown in place of the
                    // hidden price and distance.
                    if (estimado.trim().equals("-1.0"))
                        estimado = getString(R.string.sin_estimacion);
                    if (estimado.trim().equals("-2.0"))
                        estimado = getString(R.string.sin_servicio);

                    txtEstimado.setText("");
                    lblDistancia.setText("");
                    lblDistancia.setVisibility(View.GONE);
                    txtEstimado.setVisibility(View.GONE);
                    lblTextoEstimado.setText(estimado);
                }
                // FIN //
                String destino = data.getExtras().getString("destino");

                // Destination coordinates change only when a destination comes back; missing
                // "latitud" or "longitud" become 0.0.
                if (destino != null) {
                    txtReferenciaDestino.setText(destino);
                    latitudDestino = data.getExtras().getDouble("latitud");
                    longitudDestino = data.getExtras().getDouble("longitud");
                }

                // Showing root8 makes searchTaxi include the estimate; the estimate panel is shown
                // and root3 is hidden.
                final RelativeLayout grupo = (RelativeLayout) findViewById(R.id.root8);
                grupo.setVisibility(View.VISIBLE);

                final RelativeLayout dest = (RelativeLayout) findViewById(R.id.rlEstimado);
                dest.setVisibility(View.VISIBLE);

                final RelativeLayout rlEst = (RelativeLayout) findViewById(R.id.root3);
                rlEst.setVisibility(View.GONE);
            }
        }
        else if(requestCode == REQUEST_DESTINO) {
            if ((data != null) && (data.getExtras() != null)) {
                String estimado = data.getExtras().getString("estimado");

                // Only the no-estimate sentinel is turned into a message here; any other value is
                // shown as given.
                if (estimado.trim().equals("-1.0"))
                    estimado = getString(R.string.sin_estimacion);

                txtEstimado.setVisibility(View.VISIBLE);
                txtEstimado.setText(estimado);

                String destino = data.getExtras().getString("destino");

                if (destino != null) {
                    txtReferenciaDestino.setText(destino);
                    latitudDestino = data.getExtras().getDouble("latitud");
                    longitudDestino = data.getExtras().getDouble("longitud");
                }

                final RelativeLayout grupo = (RelativeLayout) findViewById(R.id.root8);
                grupo.setVisibility(View.VISIBLE);
            }
        }
        else if(requestCode == REQUEST_MAS_OPCIONES) {
            // Nothing changes when the options screen returns no data, so earlier choices are
            // kept.
            if (data != null) {

                // Every returned extra becomes one key in moreOptions and one "1"/"0" in
                // moreOptionsValues at the same index. Both lists are emptied first, so coming
                // back from the options screen again replaces the earlier choices. Each extra must
                // hold a non-null Boolean, or the cast or the unboxing throws.
                moreOptions.clear();
                moreOptionsValues.clear();
                for (String key : data.getExtras().keySet()) {
                    moreOptions.add(key);
                    Boolean is_checked = (Boolean) data.getExtras().get(key);
                    if (is_checked)
                        moreOptionsValues.add("1");
                    else
                        moreOptionsValues.add("0");
                }
            }
        }
    }

}
