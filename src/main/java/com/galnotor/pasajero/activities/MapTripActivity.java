/*
 * Tracks an assigned trip. onCreate reads the trip id, pickup point, the taxi's starting position
 * and the taxi details from the intent extras, loads the map asynchronously, and starts MyPoTimer,
 * which publishes a CO=PO status query on each tick. Server replies come in through
 * updateTaxiData, redespacho and cancelOK; each switches to the UI thread and cancels the timer
 * before leaving the screen. A FIN state opens BoardActivity with this screen's extras plus the
 * latest taxi details; a CAN state shows the server text and closes.
 */
package com.galnotor.pasajero.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.pasajero.R;
import com.galnotor.pasajero.ui.MySupportMapFragment;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Sigue el viaje asignado: chofer, auto y el taxi en el mapa, consultando su estado (CO=PO)
 * cada pocos segundos. Al finalizar abre la calificación.
 */
public class MapTripActivity extends AppCompatActivity implements OnMapReadyCallback {

	private MqttConnector mqtt;
	private GoogleMap googleMap;
	private Marker marcadorTaxi;
	private MyPoTimer potimer;

	private String UUID;
	private double latitudArribo;
	private double longitudArribo;
	private double taxiLatitud;
	private double taxiLongitud;

	private TextView txtChofer;
	private TextView txtAuto;
	private TextView txtEstado;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the shared lastScreen field names this screen from the
		// start.
		MapActivity.lastScreen = MapActivity.LastScreen.MAPTRIP;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_trip);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_logo);

		mqtt = Utils.getMqttConnector(getApplicationContext(), this);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; without them getExtras returns null and this
		// line throws.
		UUID = extras.getString("UUID");
		latitudArribo = extras.getDouble("latitudArribo");
		longitudArribo = extras.getDouble("longitudArribo");
		taxiLatitud = extras.getDouble("taxiLatitud");
		taxiLongitud = extras.getDouble("taxiLongitud");

		txtChofer = (TextView) findViewById(R.id.txtNombreTaxista);
		txtAuto = (TextView) findViewById(R.id.txtAutoTaxista);
		txtEstado = (TextView) findViewById(R.id.txtEstado);
		// The text views exist right after setContentView, so the taxi details appear before the
		// map is ready.
		mostrarTaxi(extras.getString("taxiChoferNombre"), extras.getString("taxiModelo"),
				extras.getString("color"), extras.getString("taxiMatricula"));

		MySupportMapFragment mapFragment = (MySupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa);
		mapFragment.getMapAsync(this);

		// A millisInFuture of Long.MAX_VALUE means the countdown in practice never reaches
		// onFinish. It keeps ticking about every 5000 ms until cancel is called.
		potimer = new MyPoTimer(Long.MAX_VALUE, 5000);
		potimer.start();
	}

	@Override
	public void onMapReady(GoogleMap gMap) {
		// Markers are only created here, so marcadorTaxi stays null until the map is ready;
		// updateTaxiData checks for that.
		googleMap = gMap;
		LatLng pasajero = new LatLng(latitudArribo, longitudArribo);
		googleMap.addMarker(new MarkerOptions().position(pasajero)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_point)));
		marcadorTaxi = googleMap.addMarker(new MarkerOptions().position(new LatLng(taxiLatitud, taxiLongitud))
				.icon(BitmapDescriptorFactory.defaultMarker()));
		// Centres the camera on the pickup point at zoom 15, not on the taxi.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pasajero, 15));
	}

	private void mostrarTaxi(String chofer, String modelo, String color, String matricula) {
		txtChofer.setText(chofer);
		// Builds a line like "Corolla Rojo - ABC123" from model, color and plate.
		txtAuto.setText(modelo + " " + color + " - " + matricula);
	}

	public void updateTaxiData(final String idViaje, final double latTaxi, final double lngTaxi,
							   final String estadoViaje, final String idMovil, final String modeloMovil,
							   final String patente, final String color, final String nombreChofer,
							   final String urlFotoChofer, final String texto) {
		// Replies for any other trip id are dropped before switching threads, so only this trip's
		// updates touch the screen.
		if (!idViaje.equals(UUID)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (marcadorTaxi != null) {
					marcadorTaxi.setPosition(new LatLng(latTaxi, lngTaxi));
				}
				mostrarTaxi(nombreChofer, modeloMovil, color, patente);
				txtEstado.setText(texto);

				// Only "FIN" and "CAN" end the screen; any other state just refreshes the marker
				// and texts.
				if (estadoViaje.equals("FIN")) {
					potimer.cancel();
					Intent board = new Intent(MapTripActivity.this, BoardActivity.class);
					// Copies every extra of this intent (trip id, coordinates and the rest), then
					// overwrites the taxi details with the latest values and sets both cost extras
					// to empty strings.
					board.putExtras(getIntent());
					board.putExtra("taxiChoferNombre", nombreChofer);
					board.putExtra("taxiModelo", modeloMovil);
					board.putExtra("taxiMatricula", patente);
					board.putExtra("color", color);
					board.putExtra("costo", "");
					board.putExtra("costofinal", "");
					startActivity(board);
					finish();
				} else if (estadoViaje.equals("CAN")) {
					potimer.cancel();
					Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}

	// El viaje volvió a quedar pendiente: se vuelve a la búsqueda
	public void redespacho(final Intent searchIntent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				potimer.cancel();
				startActivity(searchIntent);
				finish();
			}
		});
	}

	/**
	 * The trip id is not compared here, so any cancel confirmation closes the screen.
	 */
	public void cancelOK(String idViaje) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				potimer.cancel();
				finish();
			}
		});
	}

	/**
	 * Only the positive button sends CO=CP, with the credentials, this trip's id, a fixed code and
	 * a fixed reason text. The screen closes later, when cancelOK receives the server's
	 * confirmation.
	 */
	public void btnCancelarViaje_Click(View v) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.cancelar))
				.setMessage(getString(R.string.cancelar_back))
				.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<String> l = new ArrayList<String>();
						l.add("CO=CP");
						l.add(Utils.getAppId(MapTripActivity.this, getApplicationContext()));
						l.add(Utils.getUserEmail(MapTripActivity.this));
						l.add(Utils.getUserPassword(MapTripActivity.this));
						l.add(Utils.getIMEI(MapTripActivity.this));
						l.add(UUID);
						l.add("06");
						l.add("Se cancela en el viaje");
						enviar(l);
					}
				})
				.setNegativeButton(getString(R.string.no), null)
				.show();
	}

	/**
	 * Same send-and-report pattern as the other screens, but through the three-argument
	 * publishMessage with null as the last argument.
	 */
	private void enviar(ArrayList<String> l) {
		String msg = Utils.createPipeSeparator(l);
		if (!msg.equals("")) {
			if (!mqtt.publishMessage(Utils.getMqttChannel(this, getApplicationContext()), msg, null)) {
				Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here also covers the back button and system teardown; the exit paths above
		// have already cancelled once.
		potimer.cancel();
	}

	// Consulta periódica del estado del viaje
	public class MyPoTimer extends CountDownTimer {
		public MyPoTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
		}

		/**
		 * Builds a fresh query on each tick and ignores millisUntilFinished. There is no empty
		 * check or error toast here, so a failed publish simply goes out again on the next tick.
		 */
		public void onTick(long millisUntilFinished) {
			ArrayList<String> params = new ArrayList<String>();
			params.add("CO=PO");
			params.add(Utils.getAppId(MapTripActivity.this, getApplicationContext()));
			params.add(Utils.getUserEmail(MapTripActivity.this));
			params.add(Utils.getUserPassword(MapTripActivity.this));
			params.add(Utils.getIMEI(MapTripActivity.this));
			params.add(UUID);
			String msg = Utils.createPipeSeparator(params);
			mqtt.publishMessage(Utils.getMqttChannel(MapTripActivity.this, getApplicationContext()), msg, null);
		}
	}
}
