/*
 * Signs the user in, or asks for password recovery, by publishing pipe-separated commands over
 * MQTT. The server's answers come back later through loginOK, loginERROR and forgetResult. Both
 * buttons validate the fields first and store the typed values in mEmail and mPassword. loginOK
 * later saves those same values, so what is persisted is exactly what was sent. A successful login
 * stores the logged-in flag and the credentials in Config, then returns RESULT_OK to the caller.
 */
package com.galnotor.pasajero.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galnotor.pasajero.R;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.ui.ButtonPlus;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.Utils;

import java.util.ArrayList;

/**
 * Ingreso con correo y contraseña. Con los extras "user", "password" y "autologin" (desde la
 * verificación) ingresa sin esperar al usuario.
 */
public class LoginActivity extends AppCompatActivity {

	private MqttConnector mqtt;

	private String mEmail;
	private String mPassword;

	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;
	private ButtonPlus btnIngresar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_logo);

		// Records this screen in MapActivity's shared static lastScreen field.
		MapActivity.lastScreen = MapActivity.LastScreen.LOGIN;
		mqtt = Utils.getMqttConnector(getApplicationContext(), this);

		mEmailView = (EditText) findViewById(R.id.txtEmail);
		mPasswordView = (EditText) findViewById(R.id.txtPassword);
		btnIngresar = (ButtonPlus) findViewById(R.id.btnIngresar);

		// Extras from the verification screen prefill both fields. With "autologin" true the
		// normal click path runs at once, so the same validation still applies. If "user" is
		// absent the fields stay empty and validation stops the send.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("user")) {
			mEmailView.setText(extras.getString("user"));
			mPasswordView.setText(extras.getString("password"));
		}
		if (extras != null && extras.getBoolean("autologin")) {
			// The click handler never reads its View argument, so passing null is fine here.
			btnIngresar_Click(null);
		}
	}

	public void btnIngresar_Click(View v) {
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// The password is required and must have at least 6 characters: "abc12" fails and "abc123"
		// passes.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 6) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}
		// The email is checked even after a password error, so both errors can show at once. Focus
		// ends on the email field because it is assigned last.
		if (!validarEmail()) {
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			// The button stays disabled while waiting for the reply; only loginERROR enables it
			// again.
			btnIngresar.setEnabled(false);
			ArrayList<String> params = new ArrayList<String>();
			params.add("CO=LI");
			params.add(Utils.getAppId(this, getApplicationContext()));
			params.add(mEmail);
			params.add(mPassword);
			params.add(Utils.getIMEI(this));
			enviar(params);
		}
	}

	public void btnOlvideContrasena_Click(View v) {
		mEmailView.setError(null);
		mEmail = mEmailView.getText().toString();
		if (!validarEmail()) {
			mEmailView.requestFocus();
		} else {
			ArrayList<String> params = new ArrayList<String>();
			params.add("CO=RCO");
			params.add(Utils.getAppId(this, getApplicationContext()));
			params.add(mEmail);
			params.add(Utils.getIMEI(this));
			enviar(params);
		}
	}

	/**
	 * Reads mEmail, so callers must assign it first. It only requires a non-empty value containing
	 * '@', so "a@" passes.
	 */
	private boolean validarEmail() {
		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_required));
			return false;
		} else if (!mEmail.contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			return false;
		}
		return true;
	}

	/**
	 * An empty message is not sent. A false result from publishMessage is reported as a connection
	 * problem.
	 */
	private void enviar(ArrayList<String> params) {
		String msg = Utils.createPipeSeparator(params);
		if (!msg.equals("")) {
			if (!mqtt.publishMessage(Utils.getMqttChannel(this, getApplicationContext()), msg)) {
				Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs on the UI thread because the server reply may arrive on another thread. Config is
	 * written before finish so the caller sees the new session when it handles RESULT_OK.
	 */
	public void loginOK() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Config.writeConfigBoolean(getApplicationContext(), Config.keyLoggedIn, true);
				Config.writeConfigString(getApplicationContext(), Config.keyUser, mEmail);
				Config.writeConfigString(getApplicationContext(), Config.keyPassword, mPassword);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	public void loginERROR() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnIngresar.setEnabled(true);
				Toast.makeText(getApplicationContext(), getString(R.string.error_incorrect_password), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows the server's own recovery message text, unchanged.
	 */
	public void forgetResult(final String texto) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
			}
		});
	}
}
