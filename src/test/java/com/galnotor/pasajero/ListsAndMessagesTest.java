/*
 * Exercises the favourites list, the trip history and incoming dispatcher messages over the MQTT
 * connection to a local DispatchServer. Each test seeds the server's favourites, finished trips or
 * published messages, connects, builds the screen and polls until the list adapter or a toast
 * reflects them. Taps and long presses are driven through the ListView listeners and the shadowed
 * alert dialogs. The server keeps the very list objects the test hands it, so a delete made on the
 * phone shows up in the test's own list.
 */
package com.galnotor.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotor.pasajero.activities.FavoriteActivity;
import com.galnotor.pasajero.activities.HistoryActivity;
import com.galnotor.pasajero.activities.MessageActivity;
import com.galnotor.pasajero.activities.OptionsActivity;
import com.galnotor.pasajero.utils.Utils;

import dispatch.DispatchServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Favourites, the trip history and the dispatcher's messages. */
public class ListsAndMessagesTest extends AppTest {

    /**
     * Builds a server favourite with an empty reference and a fixed longitude; only the latitude
     * differs between favourites.
     */
    private static DispatchServer.Favourite favourite(String id, String name, String street, String number, double lat) {
        DispatchServer.Favourite f = new DispatchServer.Favourite();
        f.id = id;
        f.name = name;
        f.street = street;
        f.number = number;
        f.reference = "";
        f.lat = lat;
        f.lng = -56.16;
        return f;
    }

    @Test
    public void favouritesAreListedATapAsksForATaxiThereAndALongPressDeletesOne() throws Exception {
        List<DispatchServer.Favourite> saved = new ArrayList<>();
        saved.add(favourite("1", "Casa", "Avenida Brasil", "2500", -34.89));
        saved.add(favourite("2", "Trabajo", "Bulevar Artigas", "1100", -34.88));
        // The server keeps this same list, so the delete below can be checked on saved itself.
        dispatch.favourites.put(loggedIn("ana@example.com").email, saved);
        connect();
        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        ListView list = favorites.findViewById(R.id.listView);
        await("both favourites", () -> list.getAdapter().getCount() == 2);
        // Row 0's view is asked of the adapter to read its two lines: the name, then the street
        // and number joined by a space.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Casa", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Avenida Brasil 2500", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // A long press on row 0, confirmed in the dialog, deletes Casa both on the server and in
        // the adapter.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("one favourite", () -> saved.size() == 1 && list.getAdapter().getCount() == 1);

        // After the delete, row 0 is Trabajo, so its street, number and latitude go to
        // OptionsActivity as the pickup.
        list.performItemClick(null, 0, 0);
        Intent options = awaitStarted(OptionsActivity.class);
        assertEquals("Bulevar Artigas", options.getStringExtra("origen_calle"));
        assertEquals("1100", options.getStringExtra("origenNumero"));
        assertEquals(-34.88, options.getDoubleExtra("origen_lat", 0), 1e-9);
    }

    @Test
    public void loggedOutFavouritesAskToLogInAndClose() {
        // Without loggedIn the screen asks the user to log in, and accepting closes it.
        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        assertEquals(favorites.getString(R.string.favoritos_inicio_sesion),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(favorites.isFinishing());
    }

    @Test
    public void historyListsTheFinishedTripsOrSaysThereAreNone() throws Exception {
        String email = loggedIn("ana@example.com").email;
        connect();
        HistoryActivity none = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // With no finished trips, the empty-list text is shown.
        await("the empty list", () -> none.findViewById(R.id.txtHistoryEmpty).getVisibility() == View.VISIBLE);

        DispatchServer.Trip t = new DispatchServer.Trip();
        t.email = email;
        t.date = "17/12/2026 08:30";
        t.street = "Avenida Brasil";
        t.number = "2500";
        t.reference = "";
        dispatch.finished.add(t);
        // A new HistoryActivity is built so the trip just added is fetched; the first screen is
        // not reused.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.listView);
        await("the trip", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Each item is one string of three lines: the date, the street and number, then the driver
        // and taxi.
        assertEquals("17/12/2026 08:30\nAvenida Brasil 2500\nJuan Rodríguez - Taxi 27", list.getAdapter().getItem(0));
        assertEquals(View.GONE, history.findViewById(R.id.txtHistoryEmpty).getVisibility());
    }

    @Test
    public void messagesOpenWithTheirOriginAndNoticesShowAsToasts() throws Exception {
        // the phone plays the message's sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        connect();
        String imei = Utils.getIMEI(app);
        // An RTA=MS message from origin 01 opens MessageActivity titled as coming from the
        // dispatcher; the same kind of message from origin 27 is titled as coming from the driver.
        dispatch.publish("rivera", imei, "RTA=MS", "01", "Su taxi llega en 5 minutos");
        MessageActivity message = next(MessageActivity.class);
        assertEquals("Origen: despachadora", message.getTitle().toString());
        assertEquals("Su taxi llega en 5 minutos", ((TextView) message.findViewById(R.id.txtMsg)).getText().toString());

        dispatch.publish("rivera", imei, "RTA=MS", "27", "Estoy en la puerta");
        assertEquals("Origen: taxista", next(MessageActivity.class).getTitle().toString());

        // An RTA=MT notice carries no origin and shows only as a toast.
        dispatch.publish("rivera", imei, "RTA=MT", "Tarifa nocturna desde las 22");
        await("the notice", () -> "Tarifa nocturna desde las 22".equals(ShadowToast.getTextOfLatestToast()));
    }
}
