/*
 * Tests the taxi request screen: the required-field and street-length errors, the redirect to
 * login when logged out, the extra options from MoreOptionsActivity and a named favourite
 * travelling with the search, and the fare and distance estimate for a destination picked on the
 * map. Each test opens OptionsActivity with a pickup address and coordinates in its extras, then
 * waits for the MQTT subscription. Results from the child screens are handed back with
 * receiveResult, as the system would deliver them to onActivityResult.
 */
package com.galnotor.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotor.pasajero.activities.LoginActivity;
import com.galnotor.pasajero.activities.MoreOptionsActivity;
import com.galnotor.pasajero.activities.OptionsActivity;
import com.galnotor.pasajero.activities.SearchActivity;
import com.galnotor.pasajero.activities.ToActivity;

import dispatch.DispatchServer;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Asking for a taxi on OptionsActivity, and the estimate of a trip. */
public class AskTest extends AppTest {

    /**
     * Pickup coordinates given to every OptionsActivity here and expected back on the saved
     * favourite.
     */
    static final double LAT = -34.895106, LNG = -56.1670901;

    /**
     * Builds the screen with a pickup in Montevideo at LAT and LNG and waits for the connection,
     * so clicks can reach the server at once.
     */
    private OptionsActivity options(String street, String number) throws InterruptedException {
        Intent intent = new Intent(app, OptionsActivity.class).putExtra("origen_calle", street)
                .putExtra("origenNumero", number).putExtra("origen_localidad", "Montevideo")
                .putExtra("origen_lat", LAT).putExtra("origen_long", LNG);
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        awaitConnected();
        return options;
    }

    @Test
    public void confirmWantsAStreetOfTwoLettersAndANumber() throws Exception {
        loggedIn("ana@example.com");
        OptionsActivity options = options("", "");
        EditText calle = options.findViewById(R.id.txtOrigen);
        EditText numero = options.findViewById(R.id.txtNumero);
        // A single click marks both empty fields with the required error.
        options.findViewById(R.id.btnConfirmarTaxi).performClick();
        assertEquals(options.getString(R.string.error_field_required), calle.getError());
        assertEquals(options.getString(R.string.error_field_required), numero.getError());

        // A one-letter street with a number passes the required check but fails the length check,
        // and nothing is started.
        calle.setText("A");
        numero.setText("2500");
        options.findViewById(R.id.btnConfirmarTaxi).performClick();
        assertEquals(options.getString(R.string.error_short_adress), calle.getError());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loggedOutConfirmOpensTheLogin() throws Exception {
        // Without loggedIn the login button shows, and confirm opens LoginActivity for a result
        // instead of searching.
        OptionsActivity options = options("Avenida Brasil", "2500");
        assertEquals(View.VISIBLE, options.findViewById(R.id.btnLogin).getVisibility());
        options.findViewById(R.id.btnConfirmarTaxi).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(options).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theChosenOptionsGoWithTheSearchAndTheFavouriteIsSaved() throws Exception {
        loggedIn("ana@example.com");
        OptionsActivity options = options("Avenida Brasil", "2500");
        // the airport first, then the user comes back and picks the beaches instead
        for (int row = 0; row < 2; row++) {
            options.findViewById(R.id.btnMasOpciones).performClick();
            Intent more = shadowOf(options).getNextStartedActivityForResult().intent;
            MoreOptionsActivity moreOptions = Robolectric.buildActivity(MoreOptionsActivity.class, more).setup().get();
            // Idling lets the list lay out its rows, so that getChildAt finds the row to tap.
            idle();
            ((ListView) moreOptions.findViewById(R.id.lst_more_options)).getChildAt(row).performClick();
            moreOptions.findViewById(R.id.btnMoreOptionsAceptar).performClick();
            shadowOf(options).receiveResult(more, shadowOf(moreOptions).getResultCode(), shadowOf(moreOptions).getResultIntent());
        }

        // With the favourite marked, confirm first asks for a name in a dialog; the name and the
        // pickup are then saved on the server.
        options.findViewById(R.id.btnFavorite).performClick();
        options.findViewById(R.id.btnConfirmarTaxi).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Casa");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent search = awaitStarted(SearchActivity.class);
        ArrayList<String> keys = search.getStringArrayListExtra("moreOptions");
        ArrayList<String> values = search.getStringArrayListExtra("moreOptionsValues");
        // The two lists line up by index: four option keys and their values. The beaches, chosen
        // last, read 1, and the airport, chosen first and then replaced, reads 0.
        assertEquals(4, keys.size());
        assertEquals("0", values.get(keys.indexOf("aeropuerto")));
        assertEquals("1", values.get(keys.indexOf("playas")));
        // The favourite reaches the server separately from the search, so it is awaited after the
        // search has already started.
        await("the favourite", () -> dispatch.favourites.containsKey("ana@example.com"));
        DispatchServer.Favourite casa = dispatch.favourites.get("ana@example.com").get(0);
        assertEquals("Casa", casa.name);
        assertEquals("Avenida Brasil", casa.street);
        assertEquals(LAT, casa.lat, 1e-9);
    }

    @Test
    public void theEstimateToTheChosenDestinationIsShown() throws Exception {
        loggedIn("ana@example.com");
        OptionsActivity options = options("Avenida Brasil", "2500");
        // The estimate button opens ToActivity for a result, to pick the destination.
        options.findViewById(R.id.btnCalcularEstimado).performClick();
        Intent toIntent = shadowOf(options).getNextStartedActivityForResult().intent;
        ToActivity to = Robolectric.buildActivity(ToActivity.class, toIntent).setup().get();
        MapActivityTest.mapOf(to, R.id.mapa_destino);
        // the destination: 300 px east of the pickup on the map, about 0.6 km at zoom 16
        drag(to.getSupportFragmentManager().findFragmentById(R.id.mapa_destino).getView(), 300, 0);
        to.findViewById(R.id.btnContinuarDestino).performClick();
        // ToActivity finishes once it has the estimate, so isFinishing marks the moment its result
        // is ready.
        await("the estimate", to::isFinishing);

        ShadowActivity shadowTo = shadowOf(to);
        // Once the result is handed back, the screen shows a fare range, the distance and minutes,
        // and a label saying traffic is not counted.
        shadowOf(options).receiveResult(toIntent, shadowTo.getResultCode(), shadowTo.getResultIntent());
        assertEquals("$58  - $58", ((TextView) options.findViewById(R.id.txtEstimado)).getText().toString());
        assertEquals("0.6kms. - 1mins.", ((TextView) options.findViewById(R.id.lblDistancia)).getText().toString());
        assertEquals("Estimación sin tránsito", ((TextView) options.findViewById(R.id.lblTextoEstimado)).getText().toString());
    }
}
