/*
 * Android screen shown while a taxi request is pending, from the request being sent until a taxi
 * is assigned or the search ends. onCreate reads the trip from the Intent extras, saves part of it
 * as the last trip, shows the passenger on a fixed map with pulsing circles, and publishes a
 * pipe-separated "CO=PV" request over MQTT via buscarTaxi. Two countdown timers then run side by
 * side. MyTimer is a two-minute countdown that drives the progress bar and ends in a timeout
 * dialog. MyPoTimer ticks every five seconds and retries the request until UUID is known, then
 * polls trip state with "CO=PO". The public callbacks searchOK, searchASSIGN, searchERROR and
 * cancelOK set UUID, hand off to MapTripActivity or close the screen, and the cancel dialogs
 * publish "CO=CP" messages.
 */
package com.galnotor.pasajero.activities;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.pasajero.BuildConfig;
import com.galnotor.pasajero.R;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.ui.MySupportMapFragment;
import com.galnotor.pasajero.ui.TouchableWrapper;
import com.galnotor.pasajero.utils.DialogUtils;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.MyMenuHandler;
import com.galnotor.pasajero.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity implements
		OnMapReadyCallback, TouchableWrapper.UpdateMapAfterUserInterection {

	private ProgressBar pgBar;
	private TextView txtBuscando;
	private Button btnCancelarTaxi;

	private ArrayList<String> moreOptions;
	private ArrayList<String> moreOptionsValues;

	/**
	 * Stays null until setUpMap runs from onMapReady, so centerMap can only run after the map is
	 * ready.
	 */
	private List<Marker> markers = null;

	private String viajeConFichas;
	private String _viajeConFichas;

	/**
	 * Set true once the request is published, or at once when searchSkipMqtt is set.
	 * MyTimer.onFinish shows the timeout dialog only while it is true, and onDestroy clears it.
	 */
	private boolean estaBuscando = false;
	private MqttConnector mqtt;

	private GoogleMap googleMap;

	private MyMenuHandler mMenuHandler;

	/**
	 * Two-minute countdown; buscarTaxi and the dialogs' "yes" buttons replace it with a fresh
	 * instance.
	 */
	private MyTimer timer;
	FloatingActionButton fabCancel;

	private String origenCalle;
	private String origenLocalidad;
	private String origenNumero;
	private String origenReferencia;
	private String destinoReferencia;
	private String incentivo;

	private double longitudArribo;
	private double latitudArribo;
	private double latitudDestino;
	private double longitudDestino;

	private String usuario;
	private String celular;
	private String password;

	/**
	 * When true, buscarTaxi publishes nothing and only marks the search as running.
	 */
	private boolean searchSkipMqtt;

	private String empresa;

	private DialogUtils dialogUtils;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;

	private String _UUID = "";
	private String _IdTaxi = "";
	private String _Anio = "";
	private String _Marca = "";
	private String _NombreChofer = "";
	private String _Modelo = "";
	private String _NroTaxi = "";
	private String _Matricula = "";
	private String _TelefonoChofer = "";
	private Double _LatitudTaxi = 0.0;
	private Double _LongitudTaxi = 0.0;
	private String _UriFotoChofer = "";
	private String _TiempoEstimado = "";
	private String _Empresa = "";
	private String _Color = "";

	private String costoEstimado = "";

	/**
	 * Trip id; null unless the Intent carried a non-empty one or searchOK has set it. MyPoTimer
	 * switches from retrying to polling based on it, and searchASSIGN and cancelOK compare
	 * incoming ids against it.
	 */
	private String UUID;

	/**
	 * Counts MyPoTimer ticks; it is only ever incremented, so the tick-2 and tick-4 actions each
	 * fire at most once per screen.
	 */
	private int contLoop = 0;

	private ValueAnimator vAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Records this screen as the last one shown; onResume repeats it so the value is right
		// again after returning to this screen.
		MapActivity.lastScreen = MapActivity.LastScreen.SEARCH;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mMenuHandler = new MyMenuHandler(this, getApplicationContext());

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_logo);

		mqtt = Utils.getMqttConnector(getApplicationContext(), this);

		usuario = Config.readConfigString(getApplicationContext(), Config.keyUser);
		password = Config.readConfigString(getApplicationContext(), Config.keyPassword);
		celular = Config.readConfigString(getApplicationContext(), Config.keyCelular);
		userId = Config.readConfigString(getApplicationContext(), Config.keyUserId);

		dialogUtils = new DialogUtils(this);
		dialogBuilder = new AlertDialog.Builder(this);

		txtMins = (TextView) findViewById(R.id.txtTiempo);
		// getExtras() must not be null here, because every read below dereferences it; an empty
		// UUID extra is treated like a missing one and leaves UUID null.
		if (getIntent().getExtras().getString("UUID")!= null && !getIntent().getExtras().getString("UUID").equals("")) {
			UUID = getIntent().getExtras().getString("UUID");
		}

		origenCalle = getIntent().getExtras().getString("origenCalle");
		origenLocalidad = getIntent().getExtras().getString("origenLocalidad");
		origenNumero = getIntent().getExtras().getString("origenNumero");
		origenReferencia = getIntent().getExtras().getString("origenReferencia");
		destinoReferencia = getIntent().getExtras().getString("destinoReferencia");
		incentivo = getIntent().getExtras().getString("incentivo");
		longitudArribo = getIntent().getExtras().getDouble("longitudArribo");
		latitudArribo = getIntent().getExtras().getDouble("latitudArribo");
		latitudDestino = getIntent().getExtras().getDouble("latitudDestino");

		longitudDestino = getIntent().getExtras().getDouble("longitudDestino");
		searchSkipMqtt = getIntent().getExtras().getBoolean("searchSkipMqtt");

		viajeConFichas = getIntent().getExtras().getString("viajeConFichas");

		empresa = getIntent().getExtras().getString("empresa");
		// A missing or empty company falls back to the value "-1".
		if (empresa == null || empresa.isEmpty()) {
			empresa = "-1";
		}

		costoEstimado = getIntent().getExtras().getString("costoEstimado");
		moreOptions = getIntent().getExtras().getStringArrayList("moreOptions");
		moreOptionsValues = getIntent().getExtras().getStringArrayList(
				"moreOptionsValues");

		txtBuscando = (TextView) findViewById(R.id.txtBuscando);
		txtBuscando.setText(origenCalle + " " + origenNumero);

		// Origin and arrival point are saved as the last trip before any request is sent; the
		// coordinates are narrowed from double to float.
		Config.writeConfigString(getApplicationContext(), Config.keyUltimoViaje_OrigenCalle, origenCalle);
		Config.writeConfigString(getApplicationContext(), Config.keyUltimoViaje_OrigenNumero, origenNumero);
		Config.writeConfigString(getApplicationContext(), Config.keyUltimoViaje_OrigenReferencia, origenReferencia);
		Config.writeConfigString(getApplicationContext(), Config.keyUltimoViaje_DestinoReferencia, destinoReferencia);
		Config.writeConfigString(getApplicationContext(), Config.keyUltimoViaje_Incentivo, incentivo);
		Config.writeConfigFloat(getApplicationContext(), Config.keyUltimoViaje_LongitudArribo, (float) longitudArribo);
		Config.writeConfigFloat(getApplicationContext(), Config.keyUltimoViaje_LatitudArribo, (float) latitudArribo);

		setTitle(getString(R.string.title_activity_search));
		pgBar = (ProgressBar) findViewById(R.id.progressBar);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/OpenSans-Regular.ttf");
		TextView tv = (TextView) findViewById(R.id.txtBuscando);
		tv.setTypeface(tf);

		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());
		// Without Play Services only the error dialog is shown and googleMap stays null, but the
		// search below still starts.
		if (status != ConnectionResult.SUCCESS) { // Google Play Services are not
													// available
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
					this, requestCode);
			if (dialog != null) {
				dialog.show();
			}
		} else { // Google Play Services are available
			setUpMapIfNeeded();
		}

		// The request goes out in every case, whether or not the map could be set up.
		buscarTaxi();

		// A duration of Long.MAX_VALUE keeps this ticking every 5000 ms until it is cancelled, so
		// its onFinish is never reached in practice.
		potimer = new MyPoTimer(Long.MAX_VALUE, 5000);
		potimer.start();

		// Only the "voyentaxi" build flavor looks up the cancel button and wires it to the cancel
		// confirmation.
		if(BuildConfig.FLAVOR.equals("voyentaxi")) {
			fabCancel = (FloatingActionButton) findViewById(R.id.fabCancel);
			fabCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelarViaje();
				}
			});
		}
	}

	/**
	 * Map setup continues asynchronously in onMapReady once getMapAsync delivers the map.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (googleMap == null) {
			MySupportMapFragment mapFragment = (MySupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.searchMap);
			// Intentamos obtener el mapa de forma asincrona
			mapFragment.getMapAsync(this);
		}
	}

	/**
	 * Places the passenger marker, adds two circles at the center of the markers' bounds, which is
	 * the marker itself while it is the only one, starts the pulse animation, and then frames the
	 * camera.
	 */
	private void setUpMap() {
		LatLng ubicacionPasajero = new LatLng(latitudArribo, longitudArribo);

		Marker marcadorPasajero = googleMap.addMarker(new MarkerOptions().position(
				ubicacionPasajero).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.user_point)));


		markers = new ArrayList<Marker>();
		markers.add(marcadorPasajero);

		RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.tripFrameSearchTop);
		mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// layout done;
					}
				});

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (Marker marker : markers)
			builder.include(marker.getPosition());

		LatLngBounds bounds = builder.build();

		LatLng center = bounds.getCenter();

		final Circle circle = googleMap
                .addCircle(new CircleOptions()
                        .center(center)
                        .strokeColor(ContextCompat.getColor(this, R.color.yellow_vet))
                        .radius(100));


		// The 50 m starting radius lasts only until the first animation frame, which sets both
		// circles to the same radius.
		final Circle circle2 = googleMap.addCircle(new CircleOptions()
                .center(center).strokeColor(ContextCompat.getColor(this, R.color.yellow_vet)).radius(50));

		// The 0 to 100 int values are not read; the listener uses the interpolated fraction, so
		// each one-second cycle grows both radii from 0 to 100 m. For example, a fraction of 0.5
		// gives 50 m, and then the cycle restarts at 0.
		vAnimator = new ValueAnimator();
		vAnimator.setRepeatCount(ValueAnimator.INFINITE);
		vAnimator.setRepeatMode(ValueAnimator.RESTART);
		vAnimator.setIntValues(0, 100);
		vAnimator.setDuration(1000);
		vAnimator.setEvaluator(new IntEvaluator());
		vAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float animatedFraction = valueAnimator.getAnimatedFraction();
                circle2.setRadius(animatedFraction * 100);
                circle.setRadius(animatedFraction * 100);
			}
		});

		vAnimator.start();

		centerMap();
	}

	/**
	 * Bounds built from a single marker collapse to a point, so two points offset from the center
	 * with Utils.move are added to give the camera a box with real size.
	 */
	private void centerMap() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (Marker marker : markers)
			builder.include(marker.getPosition());

		LatLngBounds bounds = builder.build();

		LatLng center = bounds.getCenter();

		LatLng norhtEast = Utils.move(center, 79, 79);
		LatLng southWest = Utils.move(center, -79, -79);

		builder.include(southWest);
		builder.include(norhtEast);

		bounds = builder.build();

		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		// For example, a 1080 px wide screen gives (int)(1080 * 0.12) = 129 px of padding.
		int padding = (int) (width * 0.12); // offset from edges of the map 12%
											// of screen

		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width,
				height, padding);
		// The camera is sized from display metrics passed in explicitly, not from the map view's
		// measured size.
		googleMap.moveCamera(cu);
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onMapReady(GoogleMap gMap) {
		googleMap = gMap;
		if (googleMap != null) {

			googleMap.setMyLocationEnabled(true);
			setUpMap();
			googleMap.setPadding(0, 0, 0, 30);
			googleMap.getUiSettings().setZoomControlsEnabled(false);

			googleMap.getUiSettings().setZoomGesturesEnabled(false);
			googleMap.getUiSettings().setTiltGesturesEnabled(false);
			googleMap.getUiSettings().setRotateGesturesEnabled(false);
			googleMap.getUiSettings().setScrollGesturesEnabled(false);
		}

	}

	@Override
	public void onUpdateMapAfterUserInterection() {

	}

	/**
	 * Pads to two digits, as used for the seconds of the countdown: 0 gives "00", 7 gives "07" and
	 * 45 gives "45".
	 */
	private String twoDigitString(int number) {
		if (number == 0)
			return "00";
		if (number / 10 == 0) {
			return "0" + number;
		}
		return String.valueOf(number);
	}
	
	private TextView txtMins;
	private NotificationManager nm;
	private String userId;
	private MyPoTimer potimer;

	/**
	 * Restarts the two-minute countdown from zero, cancelling any earlier one, and then publishes
	 * the request unless searchSkipMqtt is set. MyPoTimer calls this again on its second tick
	 * while UUID is still null, and the timeout dialog calls it when estaBuscando is false.
	 */
	private void buscarTaxi() {
		double nuevalat = latitudArribo;
		double nuevalong = longitudArribo;

		double latitudDestino = this.latitudDestino;
		double longitudDestino = this.longitudDestino;

		pgBar.setProgress(0);

		if (timer != null) {
			timer.cancel();
		}
		timer = new MyTimer(120000, 1000);
		timer.start();

		String strIncentivo;

		if (incentivo != null)
			strIncentivo = incentivo;
		else
			strIncentivo = "";

		strIncentivo.replace("$", "");

		if (searchSkipMqtt == true) {
			estaBuscando = true;
		} else {
			// Field order of the request: command "CO=PV", app id, user email, street, number,
			// reference, the literal "None", locality, latitude, longitude and IMEI, joined by
			// Utils.createPipeSeparator.
			ArrayList<String> params = new ArrayList<String>();
			params.add("CO=PV");
			params.add(Utils.getAppId(this, getApplicationContext()));
			params.add(Utils.getUserEmail(this));
			params.add(origenCalle);
			params.add(origenNumero);
			params.add(origenReferencia);
			params.add("None");
			params.add(origenLocalidad);
			params.add(Double.toString(nuevalat));
			params.add(Double.toString(nuevalong));
			params.add(Utils.getIMEI(this));

			String msg = Utils.createPipeSeparator(params);
			// An empty joined message skips publishing and leaves estaBuscando false; a failed
			// publish closes the screen with an internet error.
			if (!msg.equals("")) {
				if (!mqtt.publishMessage(Utils.getMqttChannel(this,
						getApplicationContext()), msg, null)) {
					Toast.makeText(this, getString(R.string.error_internet),
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					estaBuscando = true;
				}
			}
		}
	}

	/**
	 * Public View-taking click handler that leads to the same confirmation used by the floating
	 * button and Back.
	 */
	public void btnCancelarTaxi_Click(View v) {
		cancelarViaje();
	}

	private boolean estaCancelando = false;

	/**
	 * Asks for confirmation. On "yes" it stops both timers and publishes "CO=CP" with app id,
	 * email, password, IMEI, UUID, code "06" and a reason text. On success the screen stays open
	 * until cancelOK finishes it. On a failed publish it shows a toast and restarts both timers,
	 * and CountDownTimer.start begins the full duration again, so the countdown returns to 2:00.
	 */
	private void cancelarViaje() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.cancelar))
				.setMessage(getString(R.string.cancelar_back))
				.setPositiveButton(getString(R.string.si),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								estaCancelando = true;
								timer.cancel();
								potimer.cancel();

								JSONObject params = new JSONObject();
								try {
									params.put("UUID", UUID);
									params.put("CodigoCancelacion", Integer.toString(which));
									params.put("usuario", usuario);
								} catch (JSONException e) {
								}

								ArrayList<String> l = new ArrayList<String>();
								l.add("CO=CP");
								l.add(Utils.getAppId(SearchActivity.this, getApplicationContext()));
								l.add(Utils.getUserEmail(SearchActivity.this));
								l.add(Utils.getUserPassword(SearchActivity.this));
								l.add(Utils.getIMEI(SearchActivity.this));
								l.add(UUID);
								l.add("06");
								l.add("Se cancela en la busqueda");

								String msg = Utils.createPipeSeparator(l);
								if (!msg.equals("")) {
									if (!mqtt.publishMessage(Utils.getMqttChannel(SearchActivity.this,
											getApplicationContext()), msg,
											null)) {
										Toast.makeText(SearchActivity.this, getString(R.string.error_internet),
												Toast.LENGTH_LONG).show();
										timer.start();
										potimer.start();
									}
								}
							}

						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

	}

	/**
	 * Passes the origin data and the taxi and driver details to MapTripActivity, then finishes so
	 * Back does not return to this search.
	 */
	public void redirectToMapTrip(
			 String UUID,
			 String taxiId,
 String taxiNumero, String taxiMatricula,
			  String taxiMarca, String taxiModelo,String taxiAnio,String taxiChoferNombre, String taxiChoferTelefono, String taxiChoferUriFoto,
			  Double taxiLatitud,Double taxiLongitud,String tiempoEstimado,String Empresa,String Color) {
		Intent mapTrip = new Intent(this, MapTripActivity.class);

		mapTrip.putExtra("UUID",UUID);
		mapTrip.putExtra("origenCalle", origenCalle);
		mapTrip.putExtra("origenNumero", origenNumero);
		mapTrip.putExtra("origenReferencia", origenReferencia);
		mapTrip.putExtra("destinoReferencia", destinoReferencia);
		mapTrip.putExtra("incentivo", incentivo);
		mapTrip.putExtra("latitudArribo", latitudArribo);
		mapTrip.putExtra("longitudArribo", longitudArribo);

		mapTrip.putExtra("taxiId", taxiId);
		mapTrip.putExtra("taxiNumero", taxiNumero);
		mapTrip.putExtra("taxiMatricula", taxiMatricula);
		mapTrip.putExtra("taxiMarca", taxiMarca);
		mapTrip.putExtra("taxiModelo", taxiModelo);
		mapTrip.putExtra("taxiAnio", taxiAnio);
		mapTrip.putExtra("taxiChoferNombre", taxiChoferNombre);
		mapTrip.putExtra("taxiChoferTelefono", taxiChoferTelefono);
		mapTrip.putExtra("taxiChoferUriFoto", taxiChoferUriFoto);
		mapTrip.putExtra("taxiLatitud", taxiLatitud);
		mapTrip.putExtra("taxiLongitud", taxiLongitud);
		mapTrip.putExtra("tiempoEstimado", tiempoEstimado);

		mapTrip.putExtra("empresa", Empresa);
		mapTrip.putExtra("color", Color);

		startActivity(mapTrip);
		finish();
	}

	/**
	 * Non-cancelable, so the user must pick an option. "Yes" starts a new two-minute countdown if
	 * the request is out, or resends it if not. "No" publishes a "CO=CP" timeout cancel and closes
	 * only after a successful publish. After a failed publish the screen stays open with MyPoTimer
	 * still running.
	 */
	public void mostrarVentanaTimeOut() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.buscando_taxi))
				.setMessage(getString(R.string.seguir_esperando))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.si),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (estaBuscando == true) {
									pgBar.setProgress(0);
									timer = new MyTimer(120000, 1000);
									timer.start();
								} else {
									buscarTaxi();
								}
							}

						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								estaCancelando = true;
								JSONObject params = new JSONObject();
								try {
									params.put("UUID", UUID);
									params.put("CodigoCancelacion", "0");
									params.put("usuario", usuario);
								} catch (JSONException e) {
								}

								ArrayList<String> l = new ArrayList<String>();
								l.add("CO=CP");
								l.add(Utils.getAppId(SearchActivity.this, getApplicationContext()));
								l.add(Utils.getUserEmail(SearchActivity.this));
								l.add(Utils.getUserPassword(SearchActivity.this));
								l.add(Utils.getIMEI(SearchActivity.this));
								l.add(UUID);
								l.add("06");
								
								l.add("Se cancela en la busqueda por timeout");

								String msg = Utils.createPipeSeparator(l);
								if (!msg.equals("")) {
									if (!mqtt.publishMessage(Utils.getMqttChannel(SearchActivity.this,
											getApplicationContext()), msg,
											null)) {
										Toast.makeText(SearchActivity.this,
												getString(R.string.error_internet),
												Toast.LENGTH_SHORT).show();
									} else {
										finish();
									}
								}
							}
						}).show();
	}

	/**
	 * Shown by MyPoTimer on its fourth tick while no trip id has arrived. "Yes" only restarts the
	 * countdown and sends nothing new. "No" sends the same timeout cancel as
	 * mostrarVentanaTimeOut.
	 */
	public void mostrarVentanaSinConex() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.buscando_taxi))
				.setMessage(getString(R.string.seguir_buscando_error))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.si),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								pgBar.setProgress(0);
								timer.cancel();
								timer = new MyTimer(120000, 1000);
								timer.start();
							}

						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								estaCancelando = true;
								JSONObject params = new JSONObject();
								try {
									params.put("UUID", UUID);
									params.put("CodigoCancelacion", "0");
									params.put("usuario", usuario);
								} catch (JSONException e) {
								}

								ArrayList<String> l = new ArrayList<String>();
								l.add("CO=CP");
								l.add(Utils.getAppId(SearchActivity.this, getApplicationContext()));
								l.add(Utils.getUserEmail(SearchActivity.this));
								l.add(Utils.getUserPassword(SearchActivity.this));
								l.add(Utils.getIMEI(SearchActivity.this));
								l.add(UUID);
								l.add("06");
								
								l.add("Se cancela en la busqueda por timeout");

								String msg = Utils.createPipeSeparator(l);
								if (!msg.equals("")) {
									if (!mqtt.publishMessage(Utils.getMqttChannel(SearchActivity.this,
											getApplicationContext()), msg,
											null)) {
										Toast.makeText(SearchActivity.this,
												getString(R.string.error_internet),
												Toast.LENGTH_SHORT).show();
									} else {
										finish();
									}
								}
							}
						}).show();
	}

	/**
	 * Either answer closes this screen; "yes" first opens VerifyActivity with the stored phone
	 * number and user.
	 */
	public void mostrarVentanaVerificar() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.verifiy_verifica))
				.setMessage(getString(R.string.verify_alert2))
				.setPositiveButton(getString(R.string.si),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent verify = new Intent(
										getApplicationContext(), VerifyActivity.class);
								verify.putExtra("celular", celular);
								verify.putExtra("usuario", usuario);
								startActivity(verify);
								finish();
							}

						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on every prepare, so items are not added twice
		// before MyMenuHandler adjusts them.
		menu.clear();
		getMenuInflater().inflate(R.menu.common, menu);
		return mMenuHandler.onPrepareOptionsMenu(menu);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MapActivity.lastScreen = MapActivity.LastScreen.SEARCH;
		// Keeps the display on while the search is waiting.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * onCreate always creates both timers, so both can be cancelled here; this stops ticks and
	 * animation frames from reaching a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		estaBuscando = false;
		timer.cancel();
		potimer.cancel();
		if (vAnimator != null) {
			vAnimator.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks twice: this dialog first, then cancelarViaje's own confirmation before
		// anything is published.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.cancelar))
				.setMessage(getString(R.string.cancelar_back))
				.setPositiveButton(getString(R.string.si),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								cancelarViaje();
							}

						}).setNegativeButton(getString(R.string.no), null)
				.show();
	}

	/**
	 * Its tick math hard-codes a 120000 ms total, matching every place that creates it.
	 */
	public class MyTimer extends CountDownTimer {
		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			// A timer that finishes while no request is out does nothing.
			if (estaBuscando == true) {
				mostrarVentanaTimeOut();
			}
		}

		public void onTick(long millisUntilFinished) {
			// With 95000 ms left, val is 25 elapsed seconds, and the label reads 1 minute and 35
			// seconds, shown as "1:35 mins".
			int val = (int) ((120000 - millisUntilFinished) / 1000);
			int seconds = (int) (millisUntilFinished / 1000 % 60);
			int minutes = (int) ((millisUntilFinished / 1000) / 60);
			txtMins.setText(minutes + ":" + twoDigitString(seconds) + " mins");
			pgBar.setProgress(val);
		}
	}

	/**
	 * Five-second ticker with two phases. While UUID is null it resends the request on tick 2 and
	 * shows the no-connection dialog on tick 4. Once UUID is set it polls trip state on every
	 * tick.
	 */
	public class MyPoTimer extends CountDownTimer {
		public MyPoTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
		}

		public void onTick(long millisUntilFinished) {
			contLoop = contLoop + 1;

			if (UUID == null) {

				if (contLoop == 2) {

					// buscarTaxi also restarts MyTimer, so the two-minute countdown starts over
					// from this point.
					buscarTaxi();
				}

				if (contLoop == 4) {
					mostrarVentanaSinConex();
				}

			} else {
				// Consulta periodica del estado del viaje
				ArrayList<String> params = new ArrayList<String>();
				// Poll format: "CO=PO", app id, email, password, IMEI and trip id. A failed
				// publish is ignored, and the next tick tries again.
				params.add("CO=PO");
				params.add(Utils.getAppId(SearchActivity.this, getApplicationContext()));
				params.add(Utils.getUserEmail(SearchActivity.this));
				params.add(Utils.getUserPassword(SearchActivity.this));
				params.add(Utils.getIMEI(SearchActivity.this));
				params.add(UUID);

				String msg = Utils.createPipeSeparator(params);

				if (!msg.equals("")) {
					if (!mqtt.publishMessage(Utils.getMqttChannel(SearchActivity.this,
							getApplicationContext()), msg, null)) {

					}
				}

			}

		}
	}

	/**
	 * Builds a notification that opens MapTripActivity. Below API 16 the old constructor is used
	 * and no content intent is attached.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(String titulo, String texto) {
		int icon = R.drawable.ic_logo;
		long when = System.currentTimeMillis();

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent(getApplicationContext(),
				MapTripActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, 0);

		Notification notification;

		if (Build.VERSION.SDK_INT < 16) {
			notification = new Notification(icon, texto, when);
		} else {

			Notification.Builder builder = new Notification.Builder(
					getApplicationContext())
					.setContentTitle(titulo)
					.setContentText(texto)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(pending)
					.setWhen(when)
					.setAutoCancel(true);
			notification = builder.build();
		}

		notification.sound = Uri.parse("android.resource://"
				+ getApplicationContext().getPackageName() + "/" + R.raw.ontime);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Vibration pattern: no delay, vibrate 100 ms, pause 200 ms, then vibrate 300 ms.
		long[] pattern = { 0, 100, 200, 300 };
		notification.vibrate = pattern;
		// The fixed id 88 makes a later notification replace this one rather than stack with it.
		nm.notify(88, notification);

	}

	/**
	 * Ignores null or empty ids. It saves the trip as the last one and then sets UUID, which moves
	 * MyPoTimer from retrying to polling. It runs on the caller's thread and touches no views.
	 */
	public void searchOK(String idViaje) {
		if (idViaje==null||idViaje.equals("")) {
			return;
		}

		Config.writeConfigString(getApplicationContext(), "lastUUID", idViaje);
		Config.writeConfigFloat(getApplicationContext(), "lastLat", (float) latitudArribo);
		Config.writeConfigString(getApplicationContext(), "lastLocalidad", origenLocalidad);
		Config.writeConfigFloat(getApplicationContext(), "lastLon", (float) longitudArribo);
		Config.writeConfigString(getApplicationContext(), "lastDireccion", origenCalle);
		Config.writeConfigString(getApplicationContext(), "lastNumero", origenNumero);
		Config.writeConfigString(getApplicationContext(), "lastReferencia", origenReferencia);

		UUID = idViaje;
	}

	public void searchERROR(String mensajeRespuesta, final String texto) {
		// The toast and finish are posted to the UI thread, so this callback can be called from
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), texto,
						Toast.LENGTH_LONG).show();
				finish();

			}
		});
	}

	/**
	 * Acts only when the id matches the current UUID; an assignment arriving while UUID is null is
	 * ignored. idViaje must not be null. Both timers stop before the UI step, even when the trip
	 * turns out to be cancelled or finished.
	 */
	public void searchASSIGN(
			final String idViaje,
			final double latTaxi,
			final double lngTaxi,
			final String estadoViaje,
			final String idMovil,
			final String modeloMovil,
			final String patente,
			final String color,
			final String nombreChofer,
			final String urlFotoChofer,
			final String texto) {

		if (idViaje.equals(UUID)) {
			timer.cancel();
			potimer.cancel();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// SI EL ESTADO ES CANCELADO O FINALIZADO SALIMOS SIN redireccionar
					if (estadoViaje.equals("CAN") || estadoViaje.equals("FIN")) {
						Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_SHORT).show();
						finish();
					} else {
						// Details not supplied by this callback are sent as placeholders: "0" for
						// the taxi number and year, and "" for the make, driver phone, estimated
						// time and company.
						redirectToMapTrip(idViaje, idMovil,"0",patente, "", modeloMovil, "0", nombreChofer, "", urlFotoChofer, latTaxi,lngTaxi, "", "", color);
					}
				}
			});
		}
	}

	/**
	 * Closes the screen whether or not the id matches; a match only adds a debug log entry.
	 */
	public void cancelOK(String idViaje) {

		if (idViaje.equals(UUID)) {
			Log.d("Cancelar err", "UUID:" + UUID + " idViaje:" + idViaje);
			finish();

		} else {
			finish();
		}

	}

	/**
	 * Returns null until a trip id has come from the Intent or from searchOK.
	 */
	public String getUuid() {
		return UUID;
	}
}
