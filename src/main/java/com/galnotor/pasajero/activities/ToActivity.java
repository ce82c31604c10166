/*
 * Lets the passenger pick a destination, or an origin when the "mapActivity" extra is true, either
 * by choosing an address suggestion or by panning the map, and keeps the chosen point in lat/longi
 * and its text in destinoReferencia. A map pan runs GetStreetNameAsync, which reverse-geocodes the
 * camera target and writes the address back into the text field. calcularEstimacion shows a
 * progress dialog and publishes a pipe-built request over MQTT. calcularEstimacion_OK closes that
 * dialog and returns the chosen point and the estimate values to the caller through setResult
 * before finishing. The map arrives asynchronously, so every map use checks googleMap for null
 * first.
 */
package com.galnotor.pasajero.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnotor.pasajero.BuildConfig;
import com.galnotor.pasajero.R;
import com.galnotor.pasajero.ui.ButtonPlus;
import com.galnotor.pasajero.ui.DelayAutoCompleteTextView;
import com.galnotor.pasajero.ui.EditTextPlus;
import com.galnotor.pasajero.ui.MySupportMapFragment;
import com.galnotor.pasajero.ui.TouchableWrapper;
import com.galnotor.pasajero.ui.TypefaceSpan;
import com.galnotor.pasajero.utils.GeoAutoCompleteAdapter;
import com.galnotor.pasajero.utils.GeoSearchResult;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.MyMenuHandler;
import com.galnotor.pasajero.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ToActivity extends AppCompatActivity implements TouchableWrapper.UpdateMapAfterUserInterection, OnMapReadyCallback {

	
	// TextView, botones, EditText
	private EditTextPlus txtCodigoDescuento;
	private ButtonPlus btnContinuarDestino;
	private DelayAutoCompleteTextView geo_autocomplete;
	private ImageView geo_autocomplete_clear;
	private String origenNumero;
	private String destinoReferencia;
	private String origenReferencia;

	/**
	 * Origin street and coordinates come from the launching intent and are sent unchanged as the
	 * origin part of the estimate request.
	 */
	private String origen_calle = "";
	private double origen_long;
	private double origen_lat;
	/**
	 * calle and numero are filled by the reverse-geocode task; referencia holds the search query
	 * of a chosen suggestion and is cleared after a map pan.
	 */
	private String calle = "";
	private String	numero = "";
	private String	referencia = "";
	private String	usuario;
	private String	password;
	private String usuario_id;
	private ProgressDialog pd;
	/**
	 * When true, the screen selects an origin: it changes hint and title, hides the discount field
	 * and returns zeros without any request.
	 */
	private Boolean mapActivity = false;
	/**
	 * Number of typed characters before suggestions are requested; with 2, typing "Av" triggers a
	 * lookup.
	 */
	private Integer THRESHOLD = 2;

	// Menu
	private MyMenuHandler mMenuHandler;

	// Mapa
	private GoogleMap googleMap;

	/**
	 * Current selected point, starting at the origin so a request sent without moving or choosing
	 * uses the origin as the destination.
	 */
	private Double lat, longi;

    // Nuevo boton para confirmación
    FloatingActionButton fabContinuar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_to);

		setupActionBar(this);

		mMenuHandler = new MyMenuHandler(this, getApplicationContext());

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_logo);

		// Boton
		btnContinuarDestino = (ButtonPlus) findViewById(R.id.btnContinuarDestino);
		txtCodigoDescuento = (EditTextPlus) findViewById(R.id.txtCodigoDescuento);

		// getExtras() must be non-null here; a missing latorigen or longorigen yields Bundle's
		// default 0.0, which cambiarPosicionMarcador treats as no position.
		origen_lat = getIntent().getExtras().getDouble("latorigen");
		origen_long = getIntent().getExtras().getDouble("longorigen");
		origen_calle = getIntent().getExtras().getString("origen");

		lat = origen_lat;
		longi = origen_long;

		origenNumero = "";
		origenReferencia = "";
		destinoReferencia = "";

		// The remaining keys are optional and keep the empty-string defaults set just above when
		// absent.
		Bundle b = getIntent().getExtras();

		if (b.containsKey("origenNumero")) {
			origenNumero = getIntent().getExtras().getString("origenNumero");
		}
		if (b.containsKey("origen")) {
			origen_calle = getIntent().getExtras().getString("origen");
		}
		if (b.containsKey("origenReferencia")) {
			origenReferencia = getIntent().getExtras().getString("origenReferencia");
		}
		if (b.containsKey("destinoReferencia")) {
			destinoReferencia = getIntent().getExtras().getString("destinoReferencia");
		}

		if (b.containsKey("mapActivity")) {
			mapActivity = getIntent().getExtras().getBoolean("mapActivity");
		}

		// Autocomplete
		geo_autocomplete =  (DelayAutoCompleteTextView) findViewById(R.id.geo_autocomplete);

		ActionBar actionBar = getSupportActionBar();
		// Builds the initial field text, for example "Av. Central" with number "123" gives "Av.
		// Central 123"; an empty number adds nothing.
		String texto = origen_calle;
		if (!origenNumero.equals("")) {
			texto += " " + origenNumero;
		}
		geo_autocomplete.setText(texto);
		actionBar.setTitle("Selecciona tu destino");

		if(mapActivity){
			geo_autocomplete.setHint(getString(R.string.tu_origen));
			actionBar.setTitle(getString(R.string.selecciona_tu_origen));
			txtCodigoDescuento.setVisibility(View.GONE);
		}

		// Cargar mapa
        setUpMapIfNeeded();


		geo_autocomplete_clear = (ImageView) findViewById(R.id.geo_autocomplete_clear);
		geo_autocomplete.setThreshold(THRESHOLD);
		geo_autocomplete.setAdapter(new GeoAutoCompleteAdapter(this));
		geo_autocomplete.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
				// A chosen suggestion sets the query as referencia, the address as
				// destinoReferencia and its coordinates as the selected point, then moves the
				// camera there.
				GeoSearchResult result = (GeoSearchResult) adapterView.getItemAtPosition(position);

				referencia = result.getQuerySearch();
				geo_autocomplete.setText(result.getAddress());
				destinoReferencia = result.getAddress();
				lat = result.getLatitude();
				longi = result.getLogitude();
				cambiarPosicionMarcador(lat, longi);
				dismissKeyboard(ToActivity.this);
			}
		});
		geo_autocomplete.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon is shown only while the field holds text, so clearing it also
				// hides the icon.
				if (s.length() > 0) {
					geo_autocomplete_clear.setVisibility(View.VISIBLE);
				} else {
					geo_autocomplete_clear.setVisibility(View.GONE);
				}
			}
		});
		geo_autocomplete_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				geo_autocomplete.setText("");
			}
		});

        // The floating continue button is looked up and wired only in the "voyentaxi" flavor; in
        // other flavors fabContinuar stays null.
        if (BuildConfig.FLAVOR.equals("voyentaxi")){
			fabContinuar = (FloatingActionButton) findViewById(R.id.fabContinuar);
			fabContinuar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					calcularEstimacion();
				}
			});
		}

	}

	/**
	 * Hides the soft keyboard through the window token of the focused view, doing nothing when no
	 * view has focus.
	 */
	public void dismissKeyboard(Activity activity)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

		if(activity.getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), 0);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar(Activity mActivity) {
		SpannableString s = new SpannableString(getString(R.string.vet));
		s.setSpan(new TypefaceSpan(mActivity, "OpenSans-Italic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * getMapAsync returns at once, and googleMap is set later in onMapReady, so code between these
	 * calls must not assume a map.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (googleMap == null) {
			MySupportMapFragment mapFragment = (MySupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapa_destino);

			mapFragment.getMapAsync(this);
		}
	}

	/**
	 * Sends the estimate request; the reply is expected to reach calcularEstimacion_OK, which
	 * closes the dialog. The dialog cannot be dismissed by tapping outside it, only by its Cancel
	 * button, which closes it without withdrawing the sent message.
	 */
	public void calcularEstimacion(){

		// Dialogo de espera de resultado
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.loading));
		pd.setButton(ProgressDialog.BUTTON_NEGATIVE,"Cancelar",new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog,int which){
				pd.dismiss();
			}
		});
		pd.show();

		MqttConnector mqtt = Utils.getMqttConnector(getApplicationContext(), this);
		ArrayList<String>	campos;

		// The order of these entries fixes each field's position in the message: command, app id,
		// credentials, origin street, number and coordinates, destination text, the constant "1",
		// destination coordinates, discount code and device id.
		campos = new ArrayList<String>();
		campos.add("CO=CI");
		campos.add(Utils.getAppId(this,getApplicationContext()));
		campos.add(Utils.getUserEmail(this));
		campos.add(Utils.getUserPassword(this));
		campos.add(origen_calle);
		campos.add(origenNumero);
		campos.add(Double.toString(origen_lat));
		campos.add(Double.toString(origen_long));
		campos.add(destinoReferencia);
		campos.add("1");
		campos.add(Double.toString(lat));
		campos.add(Double.toString(longi));
		campos.add(txtCodigoDescuento.getText().toString());
		campos.add(Utils.getIMEI(this));

		String msg = Utils.createPipeSeparator(campos);

		// An empty message is not published; when publishing reports failure, the user gets a
		// connection error toast.
		if (!msg.equals("")) {
			if (!mqtt.publishMessage(Utils.getMqttChannel(this,getApplicationContext()), msg)) {
				Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * In origin mode the result is returned at once with zero estimates and empty text; otherwise
	 * an estimate is requested.
	 */
	public void	btnCalcularEstimacion_Click(View v){

		if (mapActivity){
			calcularEstimacion_OK("0","0","0","0","");
		} else {
			calcularEstimacion();
		}
	}

	/**
	 * pd is null when reached from origin mode without a request, hence the check. The caller
	 * receives the estimate strings plus destinoReferencia, lat, longi and referencia.
	 */
	public void	calcularEstimacion_OK(String estimado, String estimado_descuento, String distancia, String tiempo, String texto){
		if (pd != null) {
			pd.dismiss();
		}
		Intent i = new Intent();
		i.putExtra("estimado", estimado);
		i.putExtra("texto", texto);
		i.putExtra("estimadodescuento", estimado_descuento);
		i.putExtra("distancia", distancia);
		i.putExtra("tiempo", tiempo);
		i.putExtra("destino", destinoReferencia);
		i.putExtra("latitud", lat);
		i.putExtra("longitud", longi);
		i.putExtra("referencia", referencia);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * After the user moves the map, the camera target becomes the selected point and its address
	 * is looked up; referencia is cleared because the text no longer comes from a search.
	 */
	@Override
	public void onUpdateMapAfterUserInterection() {
		if (googleMap != null){
			CameraPosition cameraPosition = googleMap.getCameraPosition();
			lat = cameraPosition.target.latitude;
			longi = cameraPosition.target.longitude;
			new GetStreetNameAsync().execute(cameraPosition.target);
			referencia = "";
		}
	}

	/**
	 * onPreExecute locks map scrolling and shows the progress indicator, doInBackground geocodes
	 * off the UI thread, and onPostExecute writes the address and unlocks the map.
	 */
	private class GetStreetNameAsync extends AsyncTask<LatLng, Void, String> {

		@Override
		protected String doInBackground(LatLng... point) {


			String dir_res;
			dir_res = "";

			JSONObject dir = Utils.obtenerDireccionGeocode(getApplicationContext(), Locale.getDefault(), point[0]);
			try {

				String num, direccion;

				// If either key is missing, the JSONException is printed and the text built so far
				// is returned: "" or the street alone.
				direccion = dir.getString("direccion");
				calle = direccion;

				num = dir.getString("numero");
				dir_res = direccion;
				// For example, direccion "Calle 5" with numero "12" gives "Calle 5 12"; an empty
				// number gives "Calle 5" and leaves the numero field unchanged.
				if (!num.equals("")) {
					dir_res += " " + num;
					numero = num;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return dir_res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			geo_autocomplete.setText(result);
			destinoReferencia = result;
			habilitarInteraccion(true);
		}

		@Override
		protected void onPreExecute() {
			habilitarInteraccion(false);
			super.onPreExecute();
		}

	}


	/**
	 * Passing false disables map scroll gestures and shows the indeterminate progress; true
	 * reverses both.
	 */
	private void habilitarInteraccion(boolean b) {
		if(googleMap != null){
			googleMap.getUiSettings().setScrollGesturesEnabled(b);
		}
		setSupportProgressBarIndeterminateVisibility(!b);
	}

	/**
	 * Moves the camera to the point at zoom 16; a latitude of exactly 0 or a missing map leaves
	 * the camera unchanged.
	 */
	public void	cambiarPosicionMarcador(double latitude, double longitude) {
		// Sin posicion valida todavia no se mueve la camara
		if(latitude != 0 && googleMap != null){
			LatLng coordinates = new LatLng(latitude, longitude);
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 16));
		}
 	}

	/**
	 * Once the map is available, enables the my-location layer and centers on the origin from the
	 * intent.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		if(this.googleMap != null){
			setUpMap();
			cambiarPosicionMarcador(origen_lat, origen_long);
		}
	}

	private void setUpMap() {
		googleMap.setMyLocationEnabled(true);
	}
}
