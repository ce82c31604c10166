/*
 * Collects a passenger's registration details, checks them with rules that depend on the build
 * flavor, and publishes a registration command over MQTT only when every check passes and the
 * device is online. The server's answer comes back through the public callbacks registerOK,
 * registerERROR, loginOK and loginERROR, which re-enable the confirm button or move the user on.
 * The field values captured at submit time are kept in member fields, so registerOK can store and
 * forward the same email, password and phone that were sent. Back navigation is blocked while
 * enProceso is true, and showProgress is what sets that flag.
 */
package com.galnotor.pasajero.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.pasajero.BuildConfig;
import com.galnotor.pasajero.R;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.ui.ButtonPlus;
import com.galnotor.pasajero.utils.DialogUtils;
import com.galnotor.pasajero.utils.MqttConnector;
import com.galnotor.pasajero.utils.MyMenuHandler;
import com.galnotor.pasajero.utils.Utils;
import com.galnotor.pasajero.utils.ValidadorConexion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Prompts the user to register the terminal. Once Register is
 * successful, user can log in.
 */
public class RegisterActivity extends AppCompatActivity {

	private static String mUsrH = "YOUR_MQTT_USER";
	private static String mPasH = "YOUR_MQTT_PASSWORD";

	/**
	 * Menu item clicks are passed on to this handler, while onPrepareOptionsMenu empties the menu
	 * each time it is shown.
	 */
	private MyMenuHandler mMenuHandler;

	/**
	 * The request code to start login activity
	 */
	private static final int REQUEST_LOGIN = 0;
	private static final int REQUEST_REGISTER = 3;

	private MqttConnector mqtt;

	/**
	 * Snapshot of the form taken in btnRegistro_Click; registerOK later reads mEmail, mPassword
	 * and the two phone parts from here, not from the views.
	 */
	private String mEmail;
	private String mPassword;
	private String mName;
	private String mLastName;
	private String mReferido;
	private String mCelphone;
	private String mCelphoneCaracteristica;
	private ValidadorConexion vc;
	/**
	 * Upper-case flavor names whose registration is verified by mail; registerOK compares them
	 * against BuildConfig.FLAVOR.toUpperCase().
	 */
	private ArrayList<String> flavorsMayusculaRegistroPorMail = new ArrayList<>();

	// UI references.
	private AutoCompleteTextView mEmailView;
	private EditText mPasswordView;
	private EditText mNameView;
	private EditText mLastNameView;
	private EditText mReferidoView;
	private EditText mCelphoneView;
	private EditText mCelphoneCaracteristicaView;

	private View mRegisterFormView;
	private View mRegisterStatusView;
	private TextView mRegisterStatusMessageView;

	private DialogUtils dialogUtils;
	private ButtonPlus btnConfirmarRegistro;

	/**
	 * True while the progress view is shown; onBackPressed ignores back presses while it is set.
	 */
	private boolean enProceso=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_logo);

		// Written in upper case so that the lowercase flavor "taxiseguro" matches after
		// toUpperCase() in registerOK.
		flavorsMayusculaRegistroPorMail.add("TAXISEGURO");

		// Records this screen in a static field of MapActivity so that it can tell where the user
		// came from.
		MapActivity.lastScreen = MapActivity.LastScreen.REGISTER;
		mqtt = Utils.getMqttConnector(getApplicationContext(), this);
		mMenuHandler = new MyMenuHandler(this, getApplicationContext());

		// Set up the register form.
		mEmailView = (AutoCompleteTextView) findViewById(R.id.txtPass);
		mPasswordView = (EditText) findViewById(R.id.txtPassword);
		mNameView = (EditText) findViewById(R.id.txtName);
		mLastNameView = (EditText) findViewById(R.id.txtLastName);
		mReferidoView = (EditText) findViewById(R.id.txtReferido);
		mCelphoneView = (EditText) findViewById(R.id.txtCelphone);
		mCelphoneCaracteristicaView = (EditText) findViewById(R.id.txtCelphoneCaracteristica);

		// For these flavors the prefix field takes a two-digit DDD area code, which
		// btnRegistro_Click enforces.
		if(BuildConfig.FLAVOR.equals("ponto") || BuildConfig.FLAVOR.equals("bage")){
			mCelphoneCaracteristicaView.setHint("DDD");
		}

		// For these flavors the prefix field is hidden, but its text is still read and put in
		// front of the number when the message is built.
		if(BuildConfig.FLAVOR.equals("rivera") || BuildConfig.FLAVOR.equals("taxiseguro") || BuildConfig.FLAVOR.equals("voyentaxi")){
			mCelphoneCaracteristicaView.setVisibility(View.GONE);
		}

		mRegisterFormView = findViewById(R.id.register_form);
		mRegisterStatusView = findViewById(R.id.register_status);
		mRegisterStatusMessageView = (TextView) findViewById(R.id.register_status_message);

		vc = new ValidadorConexion(this);
		// Only warns here; the connection is checked again before anything is sent.
		if(!vc.estaConectadoInternet()){
			Toast.makeText(this, getString(R.string.fallo_internet), Toast.LENGTH_SHORT).show();
		}

		btnConfirmarRegistro = (ButtonPlus) findViewById(R.id.btnConfirmarRegistro);

		dialogUtils = new DialogUtils(this);

		/////////////////////////////////rellena el email con las cuentas del dispositivo
		Account[] accounts = AccountManager.get(this).getAccounts();
		// A set, so an address shared by several device accounts appears once in the dropdown; a
		// HashSet gives no particular order.
		Set<String> emailSet = new HashSet<>();
		for (Account account : accounts) {
			if (EMAIL_PATTERN.matcher(account.name).matches()) {
				emailSet.add(account.name);//здесь вы можете получить имена аккаунтов
			}
		}
        mEmailView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(emailSet)));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mMenuHandler.onOptionsItemSelected(item);
	}

	/**
	 * Validates every field before deciding anything, so one press can mark several errors at
	 * once. The button is disabled first and re-enabled on each failure path; when the publish
	 * succeeds it stays disabled until registerERROR or loginERROR turns it back on.
	 */
	public void btnRegistro_Click(View v){
		btnConfirmarRegistro.setEnabled(false);
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mNameView.setError(null);
		mLastNameView.setError(null);
		mReferidoView.setError(null);
		mCelphoneView.setError(null);

		// Store values at the time of the register attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		mName = mNameView.getText().toString();
		mLastName = mLastNameView.getText().toString();
		mReferido = mReferidoView.getText().toString();
		mCelphone = mCelphoneView.getText().toString();
		mCelphoneCaracteristica = mCelphoneCaracteristicaView.getText().toString();

		// Each failing check overwrites focusView, so the last failing field gets focus; with both
		// name and password empty, the cursor goes to the password field.
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(mName)) {
			mNameView.setError(getString(R.string.error_field_required));
			focusView = mNameView;
			cancel = true;
		}if (!BuildConfig.FLAVOR.equals("voyentaxi") && TextUtils.isEmpty(mLastName)) {
			mLastNameView.setError(getString(R.string.error_field_required));
			focusView = mLastNameView;
			cancel = true;
		}
		// The "alas" flavor skips the email, referral and password checks, so those values may be
		// sent empty.
		if (!BuildConfig.FLAVOR.equals("alas")){
			if (TextUtils.isEmpty(mEmail)) {
				mEmailView.setError(getString(R.string.error_field_required));
				focusView = mEmailView;
				cancel = true;
			} else if (!mEmail.contains("@")) {
				mEmailView.setError(getString(R.string.error_invalid_email));
				focusView = mEmailView;
				cancel = true;
			}
			// The referral field is optional, but when it is filled in it must contain "@".
			if (!TextUtils.isEmpty(mReferido) && !mReferido.contains("@")) {
				mReferidoView.setError(getString(R.string.error_invalid_email));
				focusView = mReferidoView;
				cancel = true;
			}
			if (TextUtils.isEmpty(mPassword)) {
				mPasswordView.setError(getString(R.string.error_field_required));
				focusView = mPasswordView;
				cancel = true;
			} else if (mPassword.length() < 6) {
				mPasswordView.setError(getString(R.string.error_invalid_password));
				focusView = mPasswordView;
				cancel = true;
			}
		}

		// Here the mobile number alone must start with "09" and have exactly 9 characters;
		// "091234567" passes and "91234567" fails on the prefix.
		if(BuildConfig.FLAVOR.equals("rivera") || BuildConfig.FLAVOR.equals("voyentaxi")){
			String celularNuevo=mCelphone;

			if (TextUtils.isEmpty(mCelphone)) {
				mCelphoneView.setError(getString(R.string.error_field_required));
				focusView = mCelphoneView;
				cancel = true;
			}else if (!mCelphone.startsWith("09")) {
				cancel = true;
				focusView = mCelphoneView;
				Toast.makeText(this, "El numero debe empezar con 09", Toast.LENGTH_SHORT).show();
			}else if(celularNuevo.length()!=9){
				cancel = true;
				focusView = mCelphoneView;
				Toast.makeText(this, "El numero debe tener un largo de 9 digitos.", Toast.LENGTH_SHORT).show();
			}
		}else if(BuildConfig.FLAVOR.equals("taxiseguro")) {
			String celularNuevo=mCelphone;

			if (TextUtils.isEmpty(mCelphone)) {
				mCelphoneView.setError(getString(R.string.error_field_required));
				focusView = mCelphoneView;
				cancel = true;
			}else if (celularNuevo.length() != 10) {
				cancel = true;
				focusView = mCelphoneView;
				Toast.makeText(this, "El numero debe tener un largo de 10 digitos.", Toast.LENGTH_SHORT).show();
			}
		}else {
			// The DDD must be 2 characters, must not start with 0, and the number must be 9
			// characters; "11" with "912345678" passes, while "011" is rejected for its leading
			// zero.
			if (BuildConfig.FLAVOR.equals("ponto") || BuildConfig.FLAVOR.equals("bage")) {
				String celularNuevo = mCelphone;

				if (TextUtils.isEmpty(mCelphone)) {
					mCelphoneView.setError(getString(R.string.error_field_required));
					focusView = mCelphoneView;
					cancel = true;
				} else if (TextUtils.isEmpty(mCelphoneCaracteristica)) {
					mCelphoneCaracteristicaView.setError(getString(R.string.error_field_required));
					focusView = mCelphoneCaracteristicaView;
					cancel = true;
				} else if (mCelphoneCaracteristica.startsWith("0")) {
					cancel = true;
					focusView = mCelphoneCaracteristicaView;
					Toast.makeText(this, getString(R.string.error_ddd_cero), Toast.LENGTH_SHORT).show();
				} else if (celularNuevo.length() != 9 || mCelphoneCaracteristica.length() != 2) {
					cancel = true;
					focusView = mCelphoneView;
					Toast.makeText(this, getString(R.string.error_largo_registro), Toast.LENGTH_SHORT).show();
				}
			} else {
				// Area code and number are counted together, so "351" with "1234567" gives 10
				// characters and passes, and "351" with "12345678" gives 11 and fails.
				String celularNuevo = mCelphoneCaracteristica + mCelphone;

				if (TextUtils.isEmpty(mCelphone)) {
					mCelphoneView.setError(getString(R.string.error_field_required));
					focusView = mCelphoneView;
					cancel = true;
				} else if (TextUtils.isEmpty(mCelphoneCaracteristica)) {
					mCelphoneCaracteristicaView.setError(getString(R.string.error_field_required));
					focusView = mCelphoneCaracteristicaView;
					cancel = true;
				} else if (mCelphoneCaracteristica.startsWith("0")) {
					cancel = true;
					focusView = mCelphoneCaracteristicaView;
					Toast.makeText(this, "La caracteristica no debe empezar con cero.", Toast.LENGTH_SHORT).show();
				} else if (celularNuevo.length() != 10) {
					cancel = true;
					focusView = mCelphoneView;
					Toast.makeText(this, "La caracteristica y el numero deben sumar un largo de 10 digitos.", Toast.LENGTH_SHORT).show();
				}
			}
		}

		if (cancel) {
			// There was an error; don't attempt register and focus the field with an error.
			focusView.requestFocus();
			btnConfirmarRegistro.setEnabled(true);
		} else {
			// The check is repeated at submit time because the connection may have dropped since
			// onCreate.
			if(!vc.estaConectadoInternet()){
				btnConfirmarRegistro.setEnabled(true);
				Toast.makeText(getApplicationContext(), getString(R.string.fallo_internet), Toast.LENGTH_SHORT).show();
			}else {
				mRegisterStatusMessageView.setText(R.string.register_progress);
				//Send the register message only if we are connected
				ArrayList<String> params = new ArrayList<String>();
				// The first field chooses the command: "alas" sends CO=RPA, all other flavors send
				// CO=RP; the same order of fields follows in both cases.
				if(BuildConfig.FLAVOR.equals("alas")){
					params.add("CO=RPA");
				}else {
					params.add("CO=RP");
				}
				params.add(Utils.getAppId(this,getApplicationContext()));
				params.add(mEmail);
				params.add(mPassword);
				params.add(mName);
				params.add(mLastName);
				// The prefix and the number are joined with no separator, the same way registerOK
				// stores the phone.
				params.add(mCelphoneCaracteristica + mCelphone);
				params.add(Utils.getDeviceName());
				params.add("Android");
				params.add(Utils.getAndroidVersion());
				params.add(Utils.getIMEI(this));
				String msg = Utils.createPipeSeparator(params);

				// The message is published only if the joiner returned a non-empty string; if it
				// is empty, the button stays disabled.
				if (!msg.equals("")) {
					// A false return means the publish was not accepted, so the button is freed
					// and the user is told about the network.
					if (!mqtt.publishMessage(Utils.getMqttChannel(this,getApplicationContext()), msg)) {
						btnConfirmarRegistro.setEnabled(true);
						Toast.makeText(this, this.getString(R.string.error_internet), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(!enProceso)
			super.onBackPressed();
	}

	/**
	 * Shows the progress UI and hides the register form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {

		// Set before the views change, so back presses are blocked for the whole fade-in and
		// allowed again as soon as hiding starts.
		enProceso=show;
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow for very easy animations.
		// If available, use these APIs to fade-in the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made visible before they are animated, so the fade can run; each
			// onAnimationEnd then sets the final GONE or VISIBLE state.
			mRegisterStatusView.setVisibility(View.VISIBLE);
			mRegisterStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					mRegisterStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			mRegisterFormView.setVisibility(View.VISIBLE);
			mRegisterFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					mRegisterFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		} else {
			// Older platforms have no property animator, so the views are switched at once.
			mRegisterStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mRegisterFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

	/**
	 * Marks the app as logged in and clears the stored user and password strings, then closes this
	 * screen.
	 */
	public void loginOK(){
		Config.writeConfigBoolean(getApplicationContext(), Config.keyLoggedIn, true);
		Config.writeConfigString(this, Config.keyUser, "");
		Config.writeConfigString(this, Config.keyPassword, "");
		this.onActivityResult(REQUEST_LOGIN, RESULT_OK, null);
		this.finish();
	}

	/**
	 * Runs on the UI thread because it may be called from another thread; it frees the button,
	 * shows the wrong-password message and hides the progress view.
	 */
	public void loginERROR(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnConfirmarRegistro.setEnabled(true);
				Toast.makeText(getApplicationContext(), getString(R.string.error_incorrect_password), Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		});
	}

	/**
	 * Stores the credentials and phone that were captured when the form was submitted. The codigo
	 * argument is not used.
	 */
	public void registerOK(String codigo){
		Config.writeConfigString(this, Config.keyUser, mEmail);
		Config.writeConfigString(this, Config.keyPassword, mPassword);
		Config.writeConfigString(this, Config.keyCelular,mCelphoneCaracteristica+ mCelphone);

		// For "alas" the user logs in straight away over MQTT with a CO=LIA message carrying the
		// app id and IMEI; loginOK or loginERROR then handles the result.
		if(BuildConfig.FLAVOR.equals("alas")){

			this.runOnUiThread(new Runnable() { //Envia el mensaje de login CO=LIA por MQTT
				@Override
				public void run() {
					ArrayList<String> params = new ArrayList<String>();
					params.add("CO=LIA");
					params.add(Utils.getAppId(RegisterActivity.this,getApplicationContext()));
					params.add(Utils.getIMEI(RegisterActivity.this));
					String msg = Utils.createPipeSeparator(params);
					if (!msg.equals("")) {
						if (!mqtt.publishMessage(Utils.getMqttChannel(RegisterActivity.this,getApplicationContext()), msg)) {
							Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.error_internet), Toast.LENGTH_LONG).show();
						}
					}
				}
			});

		}else {
			// All other flavors go on to VerifyActivity with the credentials and autologin set,
			// and this screen is finished so back does not return to the form.
			Intent intent = new Intent(RegisterActivity.this, VerifyActivity.class);
			if (flavorsMayusculaRegistroPorMail.contains(BuildConfig.FLAVOR.toUpperCase())) {
				intent.putExtra("registroPorMail", true);
				// Mail-verified flavors also clear this static flag in Config.
				Config.verificarSMSPropio = false;
			} else {
				intent.putExtra("registroPorMail", false);
			}
			intent.putExtra("user", mEmail);
			intent.putExtra("password", mPassword);
			intent.putExtra("autologin", true);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * The codigoError argument is ignored; only mensaje is shown to the user, and the button is
	 * enabled again so the form can be sent once more.
	 */
	public void registerERROR(String codigoError,String mensaje){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnConfirmarRegistro.setEnabled(true);
				Utils.showError(getApplicationContext(), RegisterActivity.this, "", mensaje);
			}
		});
	}
}
