/*
 * Runs SearchActivity, MapTripActivity and BoardActivity against the dispatch server that AppTest
 * provides. Trips are seeded directly in dispatch.trips, and the activities' periodic polls fire
 * as waitSeconds advances the main looper clock. The state numbers these tests rely on are 0 for
 * pending, 1 for assigned, 4 for a finished trip and 5 for cancelled. Each test logs in and
 * connects before building the screen it checks, because the screens talk to the server from the
 * moment they start.
 */
package com.galnotor.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galnotor.pasajero.activities.BoardActivity;
import com.galnotor.pasajero.activities.MapTripActivity;
import com.galnotor.pasajero.activities.SearchActivity;
import com.galnotor.pasajero.config.Config;
import com.google.android.gms.maps.model.Marker;

import dispatch.DispatchServer;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The search for a taxi, following the trip and rating it. */
public class TripTest extends AppTest {

    /**
     * The same default centre that MapActivityTest uses.
     */
    static final double LAT = -34.895106, LNG = -56.1670901;

    /**
     * Builds the extras SearchActivity reads for a new request. connect() runs first, so the
     * request can reach the dispatch server.
     */
    private SearchActivity search() throws InterruptedException {
        connect();
        Intent intent = new Intent(app, SearchActivity.class).putExtra("origenLocalidad", "Montevideo")
                .putExtra("origenCalle", "Avenida Brasil").putExtra("origenNumero", "2500")
                .putExtra("origenReferencia", "Portón verde").putExtra("destinoReferencia", "")
                .putExtra("incentivo", "").putExtra("latitudArribo", LAT).putExtra("longitudArribo", LNG)
                .putExtra("moreOptions", new ArrayList<String>()).putExtra("moreOptionsValues", new ArrayList<String>())
                .putExtra("viajeConFichas", "0").putExtra("empresa", "0");
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static void waitSeconds(int seconds) {
        // idleFor moves the looper clock forward and runs every task due within that span, which
        // fires the delayed polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theSearchKeepsItsTripAndTheAssignedTaxiOpensTheTrip() throws Exception {
        loggedIn("ana@example.com");
        SearchActivity search = search();
        // lastUUID stays empty until the search has registered its trip with the server.
        await("the trip", () -> !Config.readConfigString(app, "lastUUID").isEmpty());
        DispatchServer.Trip trip = dispatch.trips.get(Config.readConfigString(app, "lastUUID"));
        assertEquals("Avenida Brasil", trip.street);

        waitSeconds(5);
        // After the first five seconds the trip is expected to be assigned; the next five seconds
        // bring the handoff to MapTripActivity.
        await("the first poll", () -> trip.state == 1);
        waitSeconds(5);
        Intent mapTrip = awaitStarted(MapTripActivity.class);
        assertEquals("Juan Rodríguez", mapTrip.getStringExtra("taxiChoferNombre"));
        assertEquals("STX 1234", mapTrip.getStringExtra("taxiMatricula"));
        // SearchActivity finishes after handing over, so going back does not return to the search.
        assertTrue(search.isFinishing());
    }

    @Test
    public void aRefusalEndsTheSearchAndCancelClosesIt() throws Exception {
        // Marks a login directly in Config with a user the server does not know, so the request is
        // refused and the search ends with a toast.
        Config.writeConfigBoolean(app, Config.keyLoggedIn, true);
        Config.writeConfigString(app, Config.keyUser, "nadie@example.com");
        SearchActivity refused = search();
        await("the refusal", refused::isFinishing);
        assertEquals("Usuario desconocido", ShadowToast.getTextOfLatestToast());

        loggedIn("ana@example.com");
        SearchActivity search = search();
        await("the trip", () -> !Config.readConfigString(app, "lastUUID").isEmpty());
        search.findViewById(R.id.btnCancelarTaxi).performClick();
        // Confirms the cancel dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the cancellation", search::isFinishing);
        // The cancelled trip is left in state 5 on the server.
        assertEquals(5, dispatch.trips.get(Config.readConfigString(app, "lastUUID")).state);
    }

    @Test
    public void afterTwoMinutesWithoutATaxiItAsksToKeepWaiting() throws Exception {
        loggedIn("ana@example.com");
        connect();
        // a trip the dispatcher has no taxi for: its polls come back with no state
        Intent intent = new Intent(app, SearchActivity.class).putExtra("UUID", "t0").putExtra("searchSkipMqtt", true)
                .putExtra("origenCalle", "Avenida Brasil").putExtra("origenNumero", "2500");
        // t0 is not in dispatch.trips, and the searchSkipMqtt extra is set on the intent.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // No prompt at 100 seconds but one at 125, so the prompt falls between them, around the
        // two-minute mark.
        waitSeconds(100);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        waitSeconds(25);
        assertEquals(search.getString(R.string.seguir_esperando),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Registers trip t1 with the taxi 0.008 degrees north and 0.006 east of the pickup, so the
     * marker's move to the pickup can be seen.
     */
    private DispatchServer.Trip tripOf(String email, int state) {
        DispatchServer.Trip t = new DispatchServer.Trip();
        t.id = "t1";
        t.email = email;
        t.street = "Avenida Brasil";
        t.number = "2500";
        t.lat = LAT;
        t.lng = LNG;
        t.taxiLat = LAT + 0.008;
        t.taxiLng = LNG + 0.006;
        t.state = state;
        dispatch.trips.put(t.id, t);
        return t;
    }

    /** The extras that SearchActivity.redirectToMapTrip gives the trip (and MapTripActivity the rating). */
    private Intent tripIntent(Class<? extends Activity> screen, DispatchServer.Trip t) {
        return new Intent(app, screen).putExtra("UUID", t.id).putExtra("origenCalle", t.street)
                .putExtra("origenNumero", t.number).putExtra("origenReferencia", "").putExtra("destinoReferencia", "")
                .putExtra("incentivo", "").putExtra("latitudArribo", t.lat).putExtra("longitudArribo", t.lng)
                .putExtra("taxiId", "27").putExtra("taxiNumero", "0").putExtra("taxiMatricula", "STX 1234")
                .putExtra("taxiMarca", "").putExtra("taxiModelo", "Toyota Corolla").putExtra("taxiAnio", "0")
                .putExtra("taxiChoferNombre", "Juan Rodríguez").putExtra("taxiChoferTelefono", "")
                .putExtra("taxiChoferUriFoto", "").putExtra("taxiLatitud", t.taxiLat).putExtra("taxiLongitud", t.taxiLng)
                .putExtra("tiempoEstimado", "").putExtra("empresa", "").putExtra("color", "Blanco")
                .putExtra("costo", "").putExtra("costofinal", "");
    }

    @Test
    public void theTaxiMovesOnEachUpdateAndTheEndOpensTheRating() throws Exception {
        DispatchServer.Trip t = tripOf(loggedIn("ana@example.com").email, 1);
        connect();
        MapTripActivity mapTrip = Robolectric.buildActivity(MapTripActivity.class, tripIntent(MapTripActivity.class, t)).setup().get();
        idle();
        // Reads the private marker field by name, so renaming marcadorTaxi in MapTripActivity
        // breaks this test.
        Marker taxi = ReflectionHelpers.getField(mapTrip, "marcadorTaxi");
        TextView estado = mapTrip.findViewById(R.id.txtEstado);
        await("the assigned taxi", () -> estado.getText().toString().equals("Taxi 27 en camino"));
        // The marker starts at the taxi's coordinates from the intent, 0.008 degrees north of the
        // pickup.
        assertEquals(LAT + 0.008, taxi.getPosition().latitude, 1e-9);
        waitSeconds(5);
        await("the taxi at the door", () -> estado.getText().toString().equals("Tu taxi está en la puerta"));
        // After one poll interval the taxi is at the door and the marker sits on the pickup
        // latitude.
        assertEquals(LAT, taxi.getPosition().latitude, 1e-9);
        waitSeconds(5);
        await("the trip under way", () -> estado.getText().toString().equals("Viaje en curso"));
        waitSeconds(5);
        // Once the trip ends, BoardActivity opens with the trip's and driver's extras, and
        // MapTripActivity finishes.
        Intent board = awaitStarted(BoardActivity.class);
        assertEquals("Avenida Brasil", board.getStringExtra("origenCalle"));
        assertEquals("Juan Rodríguez", board.getStringExtra("taxiChoferNombre"));
        assertTrue(mapTrip.isFinishing());
    }

    @Test
    public void aPendingTripGoesBackToTheSearchAndCancelEndsTheTrip() throws Exception {
        DispatchServer.Trip t = tripOf(loggedIn("ana@example.com").email, 0);
        // Saved pickup coordinates for SearchActivity when a pending trip is sent back to it.
        Config.writeConfigFloat(app, "lastLat", (float) LAT);
        Config.writeConfigFloat(app, "lastLon", (float) LNG);
        connect();
        MapTripActivity pending = Robolectric.buildActivity(MapTripActivity.class, tripIntent(MapTripActivity.class, t)).setup().get();
        // A trip still in state 0 makes MapTripActivity hand back to SearchActivity and finish.
        awaitStarted(SearchActivity.class);
        assertTrue(pending.isFinishing());

        MapTripActivity mapTrip = Robolectric.buildActivity(MapTripActivity.class, tripIntent(MapTripActivity.class, t)).setup().get();
        mapTrip.findViewById(R.id.btnCancelarViaje).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the cancellation", mapTrip::isFinishing);
        // dispatch.trips holds this same object, so the cancellation is seen on t itself.
        assertEquals(5, t.state);
    }

    @Test
    public void theRatingIsSentThankedAndClosesAndThePickupCanBeSaved() throws Exception {
        DispatchServer.Trip t = tripOf(loggedIn("ana@example.com").email, 4);
        // State 4 and the finished list give the board a completed trip to rate.
        dispatch.finished.add(t);
        connect();
        BoardActivity board = Robolectric.buildActivity(BoardActivity.class, tripIntent(BoardActivity.class, t)).setup().get();

        board.findViewById(R.id.btnBoardFavoritos).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Trabajo");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Favourites are stored under the user's email.
        await("the favourite", () -> dispatch.favourites.containsKey("ana@example.com"));
        assertEquals("Trabajo", dispatch.favourites.get("ana@example.com").get(0).name);

        ((RatingBar) board.findViewById(R.id.ranking)).setRating(4);
        ((EditText) board.findViewById(R.id.txtComentarios)).setText("Muy amable");
        board.findViewById(R.id.btnAceptar).performClick();
        // Waits until the rating reaches the server, then checks the comment sent with it.
        await("the rating", () -> t.stars == 4);
        assertEquals("Muy amable", t.comment);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(board.getString(R.string.mensaje_gracias), shadowOf(thanks).getMessage().toString());
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted by the dialog's button before checking that the board is
        // finishing.
        idle();
        assertTrue(board.isFinishing());
    }
}
