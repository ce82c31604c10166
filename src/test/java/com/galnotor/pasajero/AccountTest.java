/*
 * Drives the account screens end to end against a local DispatchServer. It covers registration and
 * its refusals of a bad phone number and a taken email, SMS code verification leading to
 * autologin, password login and the forgotten-password request, and which menu items the map
 * screen offers when logged in or out. Each test builds its activity with Robolectric and waits
 * for the MQTT subscription before typing or clicking, because the app's requests and the server's
 * answers travel over that connection. It then polls the server's maps, or the shadows, for
 * toasts, dialogs and started activities.
 */
package com.galnotor.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.galnotor.pasajero.activities.FavoriteActivity;
import com.galnotor.pasajero.activities.HistoryActivity;
import com.galnotor.pasajero.activities.LoginActivity;
import com.galnotor.pasajero.activities.MapActivity;
import com.galnotor.pasajero.activities.RegisterActivity;
import com.galnotor.pasajero.activities.VerifyActivity;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.utils.Utils;

import dispatch.DispatchServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, verify, log in and out, and the menus. */
public class AccountTest extends AppTest {

    /**
     * Fills an EditText found by view id; the cast throws ClassCastException if the id names
     * another kind of view.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Opens the register screen, waits for the connection, fills every field and presses confirm.
     * The email is typed into txtPass and the password, always secret1, into txtPassword. It
     * returns without waiting for the outcome, so each caller awaits the result it expects.
     */
    private RegisterActivity registerForm(String email, String phone) throws InterruptedException {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        awaitConnected();
        type(register, R.id.txtName, "Ana");
        type(register, R.id.txtLastName, "Pérez");
        type(register, R.id.txtPass, email);
        type(register, R.id.txtPassword, "secret1");
        type(register, R.id.txtCelphone, phone);
        register.findViewById(R.id.btnConfirmarRegistro).performClick();
        return register;
    }

    @Test
    public void registerSendsTheUserAndOpensTheVerification() throws Exception {
        registerForm("ana@example.com", "091234567");
        awaitStarted(VerifyActivity.class);
        DispatchServer.User user = dispatch.users.get("ana@example.com");
        assertEquals("Pérez", user.lastName);
        assertEquals("091234567", user.phone);
    }

    @Test
    public void registerRefusesAPhoneNotFrom09AndShowsTheServersRefusal() throws Exception {
        registerForm("ana@example.com", "081234567");
        // A phone not starting with 09 is refused on the phone itself, with a toast.
        assertEquals("El numero debe empezar con 09", ShadowToast.getTextOfLatestToast());
        // The pause gives any request that might have gone out time to reach the server, so the
        // empty user map shows that nothing was sent.
        Thread.sleep(300);
        assertTrue(dispatch.users.isEmpty());

        // Registering an email already held by a verified user passes the local checks, and the
        // server's refusal comes back as an alert dialog rather than a toast.
        loggedIn("bea@example.com");
        registerForm("bea@example.com", "091234567");
        await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("El correo ya está registrado",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theCodeFromTheSmsVerifiesAndLogsIn() throws Exception {
        // The verify screen reads the user, password and phone from Config, where registration
        // would have stored them.
        Config.writeConfigString(app, Config.keyUser, "ana@example.com");
        Config.writeConfigString(app, Config.keyPassword, "secret1");
        Config.writeConfigString(app, Config.keyCelular, "091234567");
        Intent intent = new Intent(app, VerifyActivity.class).putExtra("registroPorMail", false);
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        awaitConnected();
        // what RegisterActivity sent: the stand-in issues the code by SMS
        String imei = Utils.getIMEI(app);
        // The registration message is handed straight to the server on this device's IMEI topic,
        // so the server holds the user and the issued code that is read back further down.
        dispatch.handle("rivera/servidor/" + imei,
                "CO=RP|rivera|ana@example.com|secret1|Ana|Pérez|091234567|Robolectric|Android|15|" + imei);

        // A code made of letters cannot match the issued one, so this attempt must be refused and
        // the screen must stay open.
        type(verify, R.id.txtCode, "xxxx");
        verify.findViewById(R.id.btnEnviarCodigo).performClick();
        await("the refusal", () -> verify.getString(R.string.verify_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(verify.isFinishing());
        // the code form comes back for another try
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, verify.findViewById(R.id.verify_form_codigo).getVisibility());
        assertEquals(View.GONE, verify.findViewById(R.id.verify_status).getVisibility());

        // The code the server actually issued is read from its user record, so this attempt
        // succeeds, marks the user verified and opens the login with autologin set.
        type(verify, R.id.txtCode, dispatch.users.get("ana@example.com").code);
        verify.findViewById(R.id.btnEnviarCodigo).performClick();
        Intent login = awaitStarted(LoginActivity.class);
        assertTrue(login.getBooleanExtra("autologin", false));
        assertTrue(dispatch.users.get("ana@example.com").verified);
    }

    @Test
    public void autologinStoresTheUserAndReturnsOk() throws Exception {
        loggedIn("ana@example.com");
        // loggedIn sets the logged-in flag; clearing it here lets the test show that the autologin
        // sets it again.
        Config.writeConfigBoolean(app, Config.keyLoggedIn, false);
        // The connection is brought up from another screen first, because the autologin login
        // proceeds as soon as it opens, with no click.
        Robolectric.buildActivity(MapActivity.class).setup();
        awaitConnected();
        Intent intent = new Intent(app, LoginActivity.class).putExtra("user", "ana@example.com")
                .putExtra("password", "secret1").putExtra("autologin", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        await("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(Config.readConfigBoolean(app, Config.keyLoggedIn));
        assertEquals("ana@example.com", Utils.getUserEmail(app));
    }

    @Test
    public void aWrongPasswordIsRefusedAndAForgottenOneIsSentOnlyToAKnownEmail() throws Exception {
        loggedIn("ana@example.com");
        Config.writeConfigBoolean(app, Config.keyLoggedIn, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitConnected();
        type(login, R.id.txtEmail, "ana@example.com");
        // secret2 differs from the secret1 that loggedIn stored, so the server refuses and the
        // flag stays false.
        type(login, R.id.txtPassword, "secret2");
        login.findViewById(R.id.btnIngresar).performClick();
        String refused = login.getString(R.string.error_incorrect_password);
        await("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Config.readConfigBoolean(app, Config.keyLoggedIn));

        // The forgotten-password button uses the email still in the field, a known user, so the
        // server reports success; the unknown address typed next gets the error toast instead.
        login.findViewById(R.id.btnOlvideContrasena).performClick();
        String sent = login.getString(R.string.contrasena_enviada_ok);
        await("the password sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.txtEmail, "nadie@example.com");
        login.findViewById(R.id.btnOlvideContrasena).performClick();
        String notSent = login.getString(R.string.contrasena_enviada_error);
        await("the unknown email", () -> notSent.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Runs the activity's own onPrepareOptionsMenu on a fresh MenuBuilder and reports whether the
     * item exists and is visible. Because a fresh menu is prepared on each call, the answer
     * follows the current login state.
     */
    private static boolean offers(Activity activity, int item) {
        Menu menu = new MenuBuilder(activity);
        activity.onPrepareOptionsMenu(menu);
        MenuItem found = menu.findItem(item);
        return found != null && found.isVisible();
    }

    /**
     * Clicks the item through the shadow and returns the class name of the activity it asked to
     * start; this throws NullPointerException if nothing was started.
     */
    private String opens(MapActivity map, int item) {
        shadowOf(map).clickMenuItem(item);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theMenuOffersLoginAndRegisterOrFavouritesHistoryAndLogout() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertTrue(offers(map, R.id.menu_login) && offers(map, R.id.menu_register));
        assertFalse(offers(map, R.id.menu_favoritos));
        assertEquals(LoginActivity.class.getName(), opens(map, R.id.menu_login));
        assertEquals(RegisterActivity.class.getName(), opens(map, R.id.menu_register));

        // Writing the login to Config is enough: the same map instance then offers the logged-in
        // items without being recreated.
        loggedIn("ana@example.com");
        assertTrue(offers(map, R.id.menu_favoritos) && offers(map, R.id.menu_historial) && offers(map, R.id.menu_logout));
        assertFalse(offers(map, R.id.menu_login));
        assertEquals(FavoriteActivity.class.getName(), opens(map, R.id.menu_favoritos));
        assertEquals(HistoryActivity.class.getName(), opens(map, R.id.menu_historial));
        // Logout clears the flag and starts no screen.
        shadowOf(map).clickMenuItem(R.id.menu_logout);
        assertFalse(Config.readConfigBoolean(app, Config.keyLoggedIn));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
