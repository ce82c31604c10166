/*
 * Shows a map whose camera center is the passenger's pickup point. When the map is ready it
 * centers on a default location and then on one high-accuracy fix; a move through
 * cambiarPosicionMarcador or a user drag starts a background reverse-geocode that fills the street
 * field and the calle, numero, localidad and pais fields. While a lookup runs, map scrolling and
 * the request button are off and the progress spinner shows, and the result turns them back on.
 * pedir passes the camera target and the geocoded address to the options screen, and a granted
 * phone-state permission gates the MQTT connector.
 */
package com.galnotor.pasajero.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnotor.pasajero.BuildConfig;
import com.galnotor.pasajero.R;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.ui.MySupportMapFragment;
import com.galnotor.pasajero.ui.TouchableWrapper;
import com.galnotor.pasajero.ui.TypefaceSpan;
import com.galnotor.pasajero.utils.DialogUtils;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.MyMenuHandler;
import com.galnotor.pasajero.utils.Utils;
import com.galnotor.pasajero.utils.ValidadorConexion;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the map through onMapReady and drag-end notices through onUpdateMapAfterUserInterection,
 * and both lead into GetStreetNameAsync.
 */
@SuppressWarnings("ALL")
public class MapActivity extends AppCompatActivity implements
        TouchableWrapper.UpdateMapAfterUserInterection,
        OnMapReadyCallback {

    private static final String TAG = "MapActivity";

    private static final int REQUEST_LOGIN = 2;
    private static final int REQUEST_EXIT = 0;
    /**
     * Pairs the street-search launch in elegirCalle with its result in onActivityResult.
     */
    private static final int REQUEST_CALLE = 103;
    private static final int REQUEST_FINE_LOCATION = 104;

    public enum LastScreen {
        NONE, BOARD, LOGIN, REGISTER, MAPTRIP, SEARCH
    }

    /**
     * Public and static, so it outlives this instance and any class can set it; onCreate resets it
     * to NONE and onResume reads it.
     */
    public static LastScreen lastScreen = LastScreen.NONE;

    /**
     * Both codes are matched in onRequestPermissionsResult, the first for fine location and the
     * second for phone state.
     */
    private static final int REQ_PERMISSION = 333;
    private static final int REQ_PERMISSION_READ_PHONE_STATE = 334;

    private Button btnPedirTaxi;
    EditText txtCalle;
    private String usuario;
    private String password;
    private String userId;
    private String referencia = "";
    private boolean usuarioLogueado = false;
    ImageView ic_search;

    // para obtener GooglePlayServices
    private boolean isReceiverRegistered = false;
    boolean tengoGooglePlay = false;

    private Menu mainMenu;
    private GoogleMap googleMap;
    private SharedPreferences mPreferences;
    // flag para ver que metodo agarro más rápido
    private boolean locationFirstTime = false;
    private boolean locationLocationListener = false;
    private boolean locationSharedPreferences = false;
    private boolean estoyEnMyLocationBtn = false;
    private AsyncTask<Integer, Void, Void> task;
    private MyMenuHandler mMenuHandler;
    /**
     * Latest known fix, set by the one-time SmartLocation fix and by the my-location button, which
     * falls back to it when the map has no location.
     */
    private Location myBestLocation;

    private DialogUtils dialogUtils;
    private MqttConnector mqtt;

    private String UUID = "";

    private String _IdTaxi = "";
    private String _Anio = "";
    private String _Marca = "";
    private String _NombreChofer = "";
    private String _Modelo = "";
    private String _NroTaxi = "";
    private String _Matricula = "";
    private String _TelefonoChofer = "";
    private Double _LatitudTaxi = 0d;
    private Double _LongitudTaxi = 0d;
    private String _UriFotoChofer = "";
    private String _TiempoEstimado = "";
    private String _Empresa = "";

    private ValidadorConexion vc;
    /**
     * numero, calle, localidad and pais are written by GetStreetNameAsync on its background thread
     * and read later by pedir.
     */
    private String numero = "";
    private String calle = "";
    String localidad;
    String pais;

    String _URLLogoEmpresa = "";

    FloatingActionButton fabLocation, fabPedir;

    /**
     * Runs once the async map load started in setUpMapIfNeeded finishes. Without fine location it
     * only asks for it. With it, it centers on the default coordinates from resources, then asks
     * SmartLocation for a single high-accuracy fix, which recenters the map and persists the fix
     * for later sessions.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        googleMap = gMap;

        if (this.checkPermission()) {
            if (googleMap != null) {
                setUpMap();
            }

            // The lat_default and lng_default resources must parse as doubles; a non-numeric value
            // throws NumberFormatException here.
            Location loc_default = new Location("");
            loc_default.setLatitude(Double.parseDouble(this.getString(R.string.lat_default)));
            loc_default.setLongitude(Double.parseDouble(this.getString(R.string.lng_default)));
            this.cambiarPosicionMarcador(loc_default);

            googleMap.setMyLocationEnabled(true);
            // Only the voyentaxi flavor does this, keeping the found view in locationButton so
            // myLocation can still click it from fabLocation after it is hidden.
            if (BuildConfig.FLAVOR.equals("voyentaxi")) {
                Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.mapa);
                View v = (View) (mapFragment.getView().findViewById(Integer.parseInt("1"))).getParent();

                /*
                * get map's 'My Location' button
                * and hide it
                */
                locationButton = v.findViewById(Integer.parseInt("2"));
                if (locationButton != null)
                    locationButton.setVisibility(View.GONE);
            }

            LocationParams.Builder builder = new LocationParams.Builder().setAccuracy(LocationAccuracy.HIGH);

            // oneFix delivers a single update, and the callback's camera move also starts a
            // reverse-geocode of the fixed point.
            SmartLocation.with(this).location().oneFix().config(builder.build()).start(new OnLocationUpdatedListener() {
                @Override
                public void onLocationUpdated(Location location) {
                    myBestLocation = location;
                    locationLocationListener = true;
                    cambiarPosicionMarcador(myBestLocation);
                    // Cast to float, so the stored coordinates keep about seven significant
                    // digits, for example -34.90112 rather than -34.9011234.
                    Config.writeConfigFloat(getApplicationContext(), Config.keyUltimaLatitud, (float) myBestLocation.getLatitude());
                    Config.writeConfigFloat(getApplicationContext(), Config.keyUltimaLongitud, (float) myBestLocation.getLongitude());
                }
            });
        } else {
            askPermission();
        }
    }

    /**
     * Only fine location counts here, while setUpMap also accepts coarse location.
     */
    private boolean checkPermission() {
        Log.d(TAG, "checkPermission()");
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The answer arrives in onRequestPermissionsResult under REQ_PERMISSION, where a grant turns
     * on the my-location layer.
     */
    private void askPermission() {
        Log.d(TAG, "askPermission()");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERMISSION);
    }

    // Para READ_PHONE_STATE

    private boolean checkPermission_READ_PHONE_STATE() {
        Log.d(TAG, "checkPermission_READ_PHONE_STATE()");
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Shows the toast and then asks. A denial calls this again, so the user is prompted until they
     * grant or choose not to be asked again.
     */
    private void askPermission_READ_PHONE_STATE() {
        Log.d(TAG, "askPermission_READ_PHONE_STATE()");
        Toast.makeText(this, "Debe otorgarle permisos para utilizar la app.", Toast.LENGTH_SHORT).show();
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQ_PERMISSION_READ_PHONE_STATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch checks that grantResults is non-empty before reading it, since the array can
        // be empty when the request is interrupted.
        switch (requestCode) {
            case REQUEST_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case REQ_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermission()) {
                        // googleMap is already set here, because askPermission is only called from
                        // onMapReady after the assignment.
                        googleMap.setMyLocationEnabled(true);
                    }
                }
                break;
            case REQ_PERMISSION_READ_PHONE_STATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    if (checkPermission_READ_PHONE_STATE()) {
                        // Does the same as onResume, so the connector is obtained as soon as the
                        // grant arrives.
                        mqtt = Utils.getMqttConnector(getApplicationContext(), this);
                    }
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    // Ask for the permission again, unless the user chose not to be asked again
                    askPermission_READ_PHONE_STATE();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView; the indeterminate progress it
        // enables is what habilitarInteraccion toggles.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_map);

        ViewGroup mapHost = (ViewGroup) findViewById(R.id.mapHost);
        mapHost.requestTransparentRegion(mapHost);

        this.setupActionBar(this);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setIcon(R.drawable.ic_logo);

        mMenuHandler = new MyMenuHandler(this, this.getApplicationContext());

        btnPedirTaxi = (Button) this.findViewById(R.id.btnPedirTaxi);
        // Stays off until the first reverse-geocode finishes and habilitarInteraccion(true) runs.
        btnPedirTaxi.setEnabled(false);

        txtCalle = (EditText) this.findViewById(R.id.txtCalle);

        // Valida que esté conectado a Internet
        vc = new ValidadorConexion(this);
        // When offline it shows the no-internet text in the street field and opens the
        // network-settings alert, and setup below still continues.
        if (!vc.estaConectadoInternet()) {
            SetCalle(getString(R.string.sin_internet));
            isReceiverRegistered = true;
            vc.mostrarAlertaConfiguracionesRed();
        }

        // Para obtener información de google play
        tengoGooglePlay = true;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // Without usable Play services, tengoGooglePlay is cleared and the platform error dialog
        // is shown when one exists; map setup still runs.
        if (status != ConnectionResult.SUCCESS) {
            tengoGooglePlay = false;
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            if (dialog != null) {
                dialog.show();
            }
        }

        // It is used to configure an instance of SupportMapFragment....
        this.setUpMapIfNeeded();

        locationFirstTime = false;
        locationLocationListener = false;
        locationSharedPreferences = false;

        // Obtengo credenciales guardadas
        usuario = Config.readConfigString(getApplicationContext(), Config.keyUser);
        password = Config.readConfigString(getApplicationContext(), Config.keyPassword);
        // Obtengo id de usuario
        userId = Config.readConfigString(getApplicationContext(), Config.keyUserId);

        // util para los dialogs
        dialogUtils = new DialogUtils(this);

        // googleMap is still null at this point, so only the button and spinner change, and the
        // field reads calculando until a geocode result replaces it.
        this.habilitarInteraccion(false);
        SetCalle(this.getString(R.string.calculando));
        // A click and a gain of focus both open the search screen, so the street field is not
        // edited by typing here.
        this.txtCalle.setOnClickListener(this.onOnClickEvent);
        this.txtCalle.setOnFocusChangeListener(this.onFocusChangeEvent);

        ic_search = (ImageView) this.findViewById(R.id.ic_search);
        ic_search.setOnClickListener(this.onOnClickEvent);

        lastScreen = LastScreen.NONE;

        // The MQTT connector is only created once this permission is held, either in the grant
        // branch of onRequestPermissionsResult or in onResume.
        if (!checkPermission_READ_PHONE_STATE()) {
            askPermission_READ_PHONE_STATE();
        }


        // Only the voyentaxi flavor wires these floating buttons, and they lead to myLocation and
        // pedir.
        if (BuildConfig.FLAVOR.equals("voyentaxi")) {
            fabLocation = (FloatingActionButton) findViewById(R.id.fabLocation);
            fabLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myLocation();
                }
            });

            fabPedir = (FloatingActionButton) findViewById(R.id.fabPedir);
            fabPedir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pedir();
                }
            });
        }
    }

    private View.OnClickListener onOnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            elegirCalle();
        }
    };

    private View.OnFocusChangeListener onFocusChangeEvent = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                elegirCalle();
            }
        }
    };

    /**
     * Does nothing until the map is ready, because it reads the camera target as the search origin.
     */
    public void elegirCalle() {
        if (this.googleMap == null) {
            return;
        }
        // Sends the camera target and the shown text as the origin, and ToActivity's answer comes
        // back in onActivityResult under REQUEST_CALLE.
        Intent destino = new Intent(this, ToActivity.class);
        destino.putExtra("mapActivity", true);
        LatLng center = this.googleMap.getCameraPosition().target;
        destino.putExtra("latorigen", center.latitude);
        destino.putExtra("longorigen", center.longitude);
        // getText returns an Editable, so this overload stores it as a CharSequence extra rather
        // than a String.
        destino.putExtra("origen", this.txtCalle.getText());
        this.startActivityForResult(destino, REQUEST_CALLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only street-search results that carry extras are handled, and resultCode is not
        // consulted.
        if (requestCode == REQUEST_CALLE && data != null && data.getExtras() != null) {
            // getDouble returns 0 for an absent key, so the zero checks below treat a missing
            // coordinate, or a point exactly on the equator or prime meridian, as no position.
            Double lat = data.getExtras().getDouble("latitud");
            Double longitud = data.getExtras().getDouble("longitud");

            // Kept for pedir; a later user drag clears it in onUpdateMapAfterUserInterection.
            referencia = data.getExtras().getString("referencia");

            if (lat != null && longitud != null && lat != 0d && longitud != 0d) {
                Location l = new Location("Test");
                l.setLatitude(lat);
                l.setLongitude(longitud);
                this.cambiarPosicionMarcador(l);
            }

            String destino = data.getExtras().getString("destino");
            // A null or empty destino leaves the field as it was.
            if (destino != null && !destino.isEmpty())
                this.txtCalle.setText(destino);
        }
    }

    private void enableGPSWindow() {
        // Not cancelable, so back cannot dismiss it; returning from settings triggers onResume,
        // which shows it again if GPS is still off.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.mensaje_habilitar_gps))
                .setCancelable(false).setPositiveButton(getString(R.string.habilitar_gps),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and after returning from any screen, so the connector is
        // fetched again each time while the permission is held.
        if (this.checkPermission_READ_PHONE_STATE()) {
            // Obtengo conexion a Servidor MQTT
            mqtt = Utils.getMqttConnector(this.getApplicationContext(), this);
        }
        // Coming back from login or registration replaces the menu handler with a fresh one.
        if (lastScreen == LastScreen.REGISTER || lastScreen == LastScreen.LOGIN) {
            mMenuHandler = new MyMenuHandler(this, this.getApplicationContext());
        }
        this.checkGpsStatus();
    }

    public void checkGpsStatus() {
        LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so having network location alone still brings up the
        // prompt.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.enableGPSWindow();
        }
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            MySupportMapFragment mapFragment = ((MySupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa));
            mapFragment.getMapAsync(this);
        }
    }

    private void setUpMap() {
        // Accepts fine or coarse location, although it is only reached from onMapReady after fine
        // location is confirmed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    estoyEnMyLocationBtn = true;
                    Location l = googleMap.getMyLocation();
                    if (l != null) {
                        myBestLocation = l;
                        cambiarPosicionMarcador(l);
                    } else if (myBestLocation != null) {
                        cambiarPosicionMarcador(myBestLocation);
                    } else {
                        estoyEnMyLocationBtn = false;
                        return false;
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Ignores a null location and calls made before the map exists. Each call starts a new
     * GetStreetNameAsync for the point and animates the camera there at zoom 16.
     */
    public void cambiarPosicionMarcador(Location loc) {
        if (loc != null && this.googleMap != null) {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();

            LatLng latLng = new LatLng(latitude, longitude);

            new GetStreetNameAsync().execute(latLng);
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Null unless the voyentaxi flavor found the view in onMapReady, and myLocation does nothing
     * while it is null.
     */
    private View locationButton;

    public void myLocation() {
        if (googleMap != null && locationButton != null)
            locationButton.callOnClick();
    }

    public void btnPedirTaxi_Click(View v) {
        pedir();
    }

    /**
     * Builds the request from the last geocode, the search reference and the camera target, then
     * opens OptionsActivity; the button is turned off during the call and back on at the end.
     */
    public void pedir() {
        btnPedirTaxi.setEnabled(false);

        Intent options = new Intent(this, OptionsActivity.class);

        options.putExtra("origen_calle", calle);
        options.putExtra("origen_localidad", localidad);
        options.putExtra("origenReferencia", referencia);

        // Solo se envía el número si es numérico
        try {
            Integer.parseInt(numero);
        } catch (Exception e) {
            numero = "";
        }

        options.putExtra("origenNumero", numero);

        // The origin coordinates come from the current camera target, not from the point that was
        // last geocoded.
        LatLng center = this.googleMap.getCameraPosition().target;
        options.putExtra("origen_lat", center.latitude);
        options.putExtra("origen_long", center.longitude);

        this.startActivity(options);

        btnPedirTaxi.setEnabled(true);
    }

    public void btnPromociones_Click(View v) {
        String url = "http://promos.example/promos/#conductores";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar(Activity mActivity) {
        SpannableString s = new SpannableString(this.getString(R.string.vet));
        s.setSpan(new TypefaceSpan(mActivity, "OpenSans-Italic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mainMenu = menu;
        usuarioLogueado = Config.readConfigBoolean(getApplicationContext(), Config.keyLoggedIn);
        menu.clear();

        if (usuarioLogueado) {
            getMenuInflater().inflate(R.menu.logged, menu);
        } else {
            getMenuInflater().inflate(R.menu.not_logged, menu);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                if (mainMenu != null)
                    mainMenu.performIdentifierAction(R.id.menu_overflow, 0);
                break;
        }

        return super.onKeyUp(keycode, e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All menu items are handled by MyMenuHandler, which onResume may have replaced.
        return mMenuHandler.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only "yes" finishes, and the null listener on "no"
        // simply dismisses the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(this.getString(R.string.cerrar_aplicacion))
                .setMessage(this.getString(R.string.cerrar_msj))
                .setPositiveButton(this.getString(R.string.si),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).setNegativeButton(this.getString(R.string.no), null)
                .show();
    }

    private void SetCalle(String calle) {
        txtCalle.setText(calle);
    }

    /**
     * doInBackground runs off the main thread and writes the activity's address fields directly,
     * while onPreExecute and onPostExecute run on the main thread and turn interaction off and
     * back on around it. For example, direccion "Av. Italia" with numero "2400" gives "Av. Italia
     * 2400", and with an empty numero it gives just "Av. Italia".
     */
    private class GetStreetNameAsync extends AsyncTask<LatLng, Void, String> {

        @Override
        protected String doInBackground(LatLng... params) {
            // Only params[0] is read; every caller passes exactly one LatLng.
            JSONObject dir = Utils.obtenerDireccionGeocode(getApplicationContext(), Locale.getDefault(), params[0]);
            String dir_res = "";

            try {
                String direccion = dir.getString("direccion");
                calle = direccion;
                String num = dir.optString("numero");

                // A missing "numero", "localidad" or "pais" reads as "", so no value of the previous
                // point is kept. Without "direccion" the JSONException leaves dir_res "".
                dir_res = direccion;
                numero = num;
                if (!num.isEmpty()) {
                    dir_res += " " + num;
                }

                localidad = dir.optString("localidad");
                pais = dir.optString("pais");

                // Locality and country are also persisted through Config, so they are available
                // beyond this screen.
                Config.writeConfigString(getApplicationContext(), Config.keyLocalidad, localidad);
                Config.writeConfigString(getApplicationContext(), Config.keyPais, pais);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return dir_res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result blanks the street field, but interaction is still turned back on.
            SetCalle(result);
            habilitarInteraccion(true);
        }

        @Override
        protected void onPreExecute() {
            habilitarInteraccion(false);
            super.onPreExecute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // MQTT client is only released when the screen really closes.
        if (mqtt != null && this.isFinishing()) {
            mqtt.getMqttAndroidClient().unregisterResources();
            mqtt.getMqttAndroidClient().close();
        }
    }

    @Override
    public void onUpdateMapAfterUserInterection() {
        if (this.googleMap != null) {
            LatLng center = this.googleMap.getCameraPosition().target;
            new GetStreetNameAsync().execute(center);
            referencia = "";
        }
    }

    /**
     * false stops map scrolling and the request button and shows the spinner, and true reverses
     * all three; before the map is ready only the button and spinner change.
     */
    private void habilitarInteraccion(boolean habilitar) {
        if (googleMap != null) {
            googleMap.getUiSettings().setScrollGesturesEnabled(habilitar);
        }
        btnPedirTaxi.setEnabled(habilitar);
        setSupportProgressBarIndeterminateVisibility(!habilitar);
    }

    public void btnLoadFav_Click(View v){
        Intent favorites = new Intent(this, FavoriteActivity.class);
        this.startActivity(favorites);
    }
}
