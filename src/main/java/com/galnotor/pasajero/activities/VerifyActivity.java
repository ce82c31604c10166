/*
 * Handles verification after registration: the user enters a code received by SMS or mail, and
 * verificarMsj publishes it with the stored credentials over MQTT. verifyOK and verifyERROR report
 * the outcome and move their UI work onto the main thread. On success the activity opens
 * LoginActivity with autologin and finishes; on error it shows the code form again. showProgress
 * swaps the shared status view with either the phone form or the code form, which is how the
 * screen moves between its states.
 */
package com.galnotor.pasajero.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.pasajero.R;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.ui.ButtonPlus;
import com.galnotor.pasajero.ui.TextViewPlus;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.Utils;

import java.util.ArrayList;

public class VerifyActivity extends AppCompatActivity {

	// UI references.
	private EditText mCelphoneView;
	private EditText mCodeView;
	private View mStatusView;
	private View mFormView;
	private View mFormCodeView;
	private TextViewPlus lblMsjCod;
	private TextView mStatusMessageView;
	/**
	 * Set true at start in own-SMS mode and cleared when the receiver triggers a verification.
	 */
	private boolean isRegistered = false;
	private ButtonPlus btnEnviar;
	private ButtonPlus btnEnviarCodigo;
	private ButtonPlus btnTengoCodigo;

	private MqttConnector mqtt;

	private String mUsuario;
	private String mCelphone;
	private String mCelphoneSinCero;
	private String mCodigo;
	private String mCode;

	private static String mUsrH = "YOUR_USER_HASH";
	private static String mPasH = "YOUR_PASSWORD_HASH";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_logo);

		// Obtener datos del usuario
		mCelphone = Utils.getUserPhone(this);
		mUsuario = Utils.getUserEmail(this);

		// Obtener referencia a controles y formulario
		btnTengoCodigo = (ButtonPlus) findViewById(R.id.btnTengoCodigo);
		btnEnviar = (ButtonPlus) findViewById(R.id.btnConfirmarRegistro);
		btnEnviarCodigo = (ButtonPlus) findViewById(R.id.btnEnviarCodigo);
		mCelphoneView = (EditText) findViewById(R.id.txtCelphone);
		mCodeView = (EditText) findViewById(R.id.txtCode);
		mqtt = Utils.getMqttConnector(getApplicationContext(), this);
		mCelphoneView.setText(mCelphone);
		mFormView = findViewById(R.id.verify_form);
		mFormCodeView = findViewById(R.id.verify_form_codigo);
		mStatusView = findViewById(R.id.verify_status);
		mStatusMessageView = (TextView) findViewById(R.id.verify_status_message);
		lblMsjCod = (TextViewPlus) findViewById(R.id.lblMsjCod);

		// In own-SMS mode the phone form stays available; otherwise the screen goes straight to
		// code entry.
		if (Config.verificarSMSPropio) {
			mCelphoneSinCero = mCelphone;
			isRegistered = true;
		} else {
			btnTengoCodigo_Click(null);
		}

		// Inicializar el formulario
		if (getIntent().getExtras().containsKey("registroPorMail")) {
			if (getIntent().getExtras().getBoolean("registroPorMail")) {
				Toast.makeText(this, getString(R.string.registro_correo_enviado), Toast.LENGTH_SHORT).show();
				setTitle(getString(R.string.title_activity_verify_mail));
				lblMsjCod.setText(getString(R.string.verify_msj_cod_mail));
			}
		}

		// A code passed in the intent pre-fills the code field so the user only has to confirm it.
		if (getIntent().getExtras().containsKey("code")) {
			mCodigo = getIntent().getExtras().getString("code");
			mCodeView.setText(mCodigo);
		}

	}

	/**
	 * Hides the phone form and shows the code form; v is unused, so onCreate can pass null. The
	 * button is disabled only while this runs.
	 */
	public void btnTengoCodigo_Click(View v) {
		btnTengoCodigo.setEnabled(false);
		showProgress(true, mFormView);
		showProgress(false, mFormCodeView);
		btnTengoCodigo.setEnabled(true);
	}

	/**
	 * Checks only that the phone field is not empty, setting an error and focusing the field when
	 * it is; the entered phone is kept in mCelphone.
	 */
	public void btnEnviar_Click(View v) {
		btnEnviar.setEnabled(false);
		// Reset errors.
		mCelphoneView.setError(null);

		// Store values at the time of the attempt.
		mCelphone = mCelphoneView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid Celphone
		if (TextUtils.isEmpty(mCelphone)) {
			mCelphoneView.setError(getString(R.string.error_field_required));
			focusView = mCelphoneView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; focus the first form field with an error.
			focusView.requestFocus();
		}
		btnEnviar.setEnabled(true);
	}

	/**
	 * An empty code puts an error on the field; otherwise the code form is replaced by the
	 * progress status and the code is published.
	 */
	public void btnEnviarCodigo_Click(View v) {
		btnEnviarCodigo.setEnabled(false);

		// Reset errors.
		mCodeView.setError(null);

		// Store values at the time of the attempt.
		mCodigo = mCodeView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a code
		if (TextUtils.isEmpty(mCodigo)) {
			mCodeView.setError(getString(R.string.error_field_required));
			focusView = mCodeView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; focus the first form field with an error.
			focusView.requestFocus();
		} else {
			mStatusMessageView.setText(R.string.verify_progress);
			showProgress(true, mFormCodeView);

			verificarMsj();

		}

		btnEnviarCodigo.setEnabled(true);
	}

	/**
	 * The phone comes from stored user data, not from the phone field, while the code is read from
	 * the code field when sent.
	 */
	public void verificarMsj() {
		String msg;

		// Protocolo: CO=VC | app id | email | password | celphone | codigo | IMEI
		ArrayList<String> params = new ArrayList<String>();
		params.add("CO=VC");
		params.add(Utils.getAppId(this,getApplicationContext()));
		params.add(Utils.getUserEmail(this));
		params.add(Utils.getUserPassword(this));
		params.add(Utils.getUserPhone(this));
		params.add(mCodeView.getText().toString());
		params.add(Utils.getIMEI(this));

		msg = Utils.createPipeSeparator(params);

		if (!msg.equals("")) {
			// On publish failure the code form returns so the user can retry; on success the
			// screen waits in progress for verifyOK or verifyERROR.
			if (!mqtt.publishMessage(Utils.getMqttChannel(this,getApplicationContext()), msg)) {
				Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
				showProgress(false, mFormCodeView);
			}
		}
	}

	/**
	 * Shows the progress UI and hides the given form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show, final View form) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made visible before fading so the fade-in can be seen; each listener
			// sets the final visibility only when its animation ends.
			mStatusView.setVisibility(View.VISIBLE);
			mStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			form.setVisibility(View.VISIBLE);
			form.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					form.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			form.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	// Salir de la verificacion
	@Override
	public void onBackPressed() {
		// Asks for confirmation before leaving; "yes" finishes the activity and "no" only closes
		// the dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.verify))
				.setMessage(getString(R.string.verify_alert))
				.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Config.verificarSMSPropio && isRegistered) {

						}
						if (getCallingActivity() != null){

						}
						// finalizar la actividad
						finish();
					}
				})
				.setNegativeButton(getString(R.string.no), null)
				.show();
	}

	/**
	 * Runs on the UI thread so it can be called from any thread. It opens login with the stored
	 * email and password and autologin set, then finishes so back does not return here.
	 */
	public void verifyOK(){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getBaseContext(), getString(R.string.verify_ok), Toast.LENGTH_SHORT).show();

				// iniciar nueva activity
				Intent i = new Intent(VerifyActivity.this, LoginActivity.class);

				// pasar los datos
				i.putExtra("code", "");
				i.putExtra("user", Utils.getUserEmail(VerifyActivity.this));
				i.putExtra("password", Utils.getUserPassword(VerifyActivity.this));
				i.putExtra("autologin", true);

				startActivity(i);

				finish();
			}
		});

	}

	/**
	 * Shows the error toast on the UI thread and brings back the code form so another code can be
	 * tried.
	 */
	public void verifyERROR(){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getBaseContext(), getString(R.string.verify_error), Toast.LENGTH_SHORT).show();
				showProgress(false, mFormCodeView);
			}
		});

	}

	/**
	 * Fills the code field; as a view update it must run on the UI thread.
	 */
	public void setCodigo(String codigo){
		mCodeView.setText(codigo);
	}

	// Receptor que dispara la verificacion del codigo
	BroadcastReceiver bReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only in own-SMS mode does a received broadcast clear isRegistered and send the code
			// currently in the field for verification.
			if (Config.verificarSMSPropio){
				isRegistered=false;
				verificarMsj();
			}
		}
	};
}
