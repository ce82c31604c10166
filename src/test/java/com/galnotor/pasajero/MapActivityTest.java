/*
 * Drives MapActivity under Robolectric, with PhoneGeocoder answering its Geocoder calls. The tests
 * check the street lookup shown in txtCalle and the extras sent when a taxi is requested. They
 * also cover the phone-permission request, how a GPS fix or a drag moves the pickup, the address
 * search through ToActivity, and the reopening of a trip saved in Config. PhoneGeocoder.places is
 * static and shared by every test, so it is emptied before each one. Places must be added before
 * launch because the first lookup starts while the activity is being set up.
 */
package com.galnotor.pasajero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.EditText;

import com.galnotor.pasajero.activities.MapActivity;
import com.galnotor.pasajero.activities.MapTripActivity;
import com.galnotor.pasajero.activities.OptionsActivity;
import com.galnotor.pasajero.activities.SearchActivity;
import com.galnotor.pasajero.activities.ToActivity;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.ui.DelayAutoCompleteTextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import dispatch.DispatchServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Installs PhoneGeocoder as the Geocoder shadow for every test in this class, so each reverse or
 * name lookup the activity makes reads PhoneGeocoder.places.
 */
@org.robolectric.annotation.Config(shadows = PhoneGeocoder.class)
public class MapActivityTest extends AppTest {

    // R.string.lat_default / lng_default
    static final double LAT = -34.895106, LNG = -56.1670901;

    /**
     * Runs before each test; without it a place from an earlier test could be the nearest match to
     * a later test's point.
     */
    @Before
    public void noPlaces() {
        PhoneGeocoder.places.clear();
    }

    /**
     * setup() takes the activity through create, start and resume; awaitConnected is called before
     * the activity is returned.
     */
    private MapActivity launch() throws InterruptedException {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        awaitConnected();
        return map;
    }

    /**
     * getMapAsync hands the map to a callback, so a one-slot array carries it out of the lambda,
     * which can only capture effectively final locals; await polls until the slot is filled.
     */
    static GoogleMap mapOf(FragmentActivity activity, int id) throws InterruptedException {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(g -> map[0] = g);
        await("the map", () -> map[0] != null);
        return map[0];
    }

    /**
     * Compares the field's whole text, so the wait ends only on an exact match of street plus
     * number.
     */
    private static void awaitStreet(MapActivity map, String street) throws InterruptedException {
        EditText calle = map.findViewById(R.id.txtCalle);
        await("street " + street, () -> calle.getText().toString().equals(street));
    }

    @Test
    public void startShowsTheStreetOfTheDefaultCentreAndAsksForATaxiThere() throws Exception {
        // The place sits exactly on the default centre, so the nearest-match lookup returns it at
        // distance 0.
        PhoneGeocoder.add("Avenida Brasil", "2500", LAT, LNG);
        MapActivity map = launch();
        awaitStreet(map, "Avenida Brasil 2500");
        assertTrue(map.findViewById(R.id.btnPedirTaxi).isEnabled());

        map.findViewById(R.id.btnPedirTaxi).performClick();
        // The request splits the shown text back into street and number extras and carries the
        // centre's coordinates, checked to 1e-9 degrees.
        Intent options = awaitStarted(OptionsActivity.class);
        assertEquals("Avenida Brasil", options.getStringExtra("origen_calle"));
        assertEquals("2500", options.getStringExtra("origenNumero"));
        assertEquals(LAT, options.getDoubleExtra("origen_lat", 0), 1e-9);
        assertEquals(LNG, options.getDoubleExtra("origen_long", 0), 1e-9);
    }

    @Test
    public void aPointWithNoStreetSaysSoAndANumberThatIsNotNumericIsDropped() throws Exception {
        // No places are registered, so the reverse lookup returns an empty list and the field
        // shows the not-found text.
        MapActivity map = launch();
        awaitStreet(map, "Calle no encontrada");

        PhoneGeocoder.add("Rambla", "12B", LAT, LNG);
        // Forces a new lookup at the current centre, which now finds the one registered place.
        map.onUpdateMapAfterUserInterection();
        awaitStreet(map, "Rambla 12B");
        map.findViewById(R.id.btnPedirTaxi).performClick();
        // The field shows the number with its letter, but the extra is empty.
        // getNextStartedActivity removes the intent from the queue, so the next click is checked
        // on its own.
        assertEquals("", shadowOf(app).getNextStartedActivity().getStringExtra("origenNumero"));

        // a street with no number after one with a number: the earlier number is not kept
        PhoneGeocoder.places.clear();
        PhoneGeocoder.add("Avenida Brasil", "2500", LAT, LNG);
        map.onUpdateMapAfterUserInterection();
        awaitStreet(map, "Avenida Brasil 2500");
        PhoneGeocoder.places.clear();
        // A null number gives an address with no subThoroughfare; the check below shows the
        // earlier number is not kept.
        PhoneGeocoder.add("Avenida Brasil", null, LAT, LNG);
        map.onUpdateMapAfterUserInterection();
        awaitStreet(map, "Avenida Brasil");
        map.findViewById(R.id.btnPedirTaxi).performClick();
        assertEquals("", shadowOf(app).getNextStartedActivity().getStringExtra("origenNumero"));
    }

    @Test
    public void theStreetFieldWaitsForTheMap() {
        // Only create() runs, so the activity is never resumed and its map is not ready; the click
        // must start nothing for result.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).create().get();
        map.findViewById(R.id.txtCalle).performClick();
        assertNull(shadowOf(map).getNextStartedActivityForResult());
    }

    @Test
    public void asksForThePhonePermissionBeforeConnecting() throws Exception {
        // Denied before launch, so setup() must request the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not answer permission requests by itself, so the test delivers the
        // grant straight to the activity's callback.
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitConnected();

        // refused again with "don't ask again": the app stops asking
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame passes only if no new request was recorded after the denial.
        assertSame(request, shadowOf(map).getLastRequestedPermission());
    }

    @Test
    public void aFixOrADragMovesThePickupAndTheStreetFollows() throws Exception {
        // The three places are arranged so the nearest one depends on the centre: the default
        // centre, 0.01 degrees north of it, and 0.01 north plus 0.006 east.
        PhoneGeocoder.add("Avenida Brasil", "2500", LAT, LNG);
        PhoneGeocoder.add("Bulevar Artigas", "1100", LAT + 0.01, LNG);
        PhoneGeocoder.add("Avenida Italia", "3000", LAT + 0.01, LNG + 0.006);
        MapActivity map = launch();
        GoogleMap g = mapOf(map, R.id.mapa);
        awaitStreet(map, "Avenida Brasil 2500");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT + 0.01);
        fix.setLongitude(LNG);
        // A GPS fix 0.01 degrees north moves the camera there, where the second place is at
        // distance 0.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        awaitStreet(map, "Bulevar Artigas 1100");
        assertEquals(LAT + 0.01, g.getCameraPosition().target.latitude, 1e-9);

        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.mapa).getView();
        // At latitude LAT + 0.01, the second place lies at longitude offset 0 and the third at
        // +0.006, so any longitude past LNG + 0.003 (their midpoint) makes the third place the
        // nearest. dy is 0, so latitude is unchanged.
        drag(mapView, 300, 0);
        LatLng dragged = g.getCameraPosition().target;
        assertTrue(dragged.longitude > LNG + 0.003);
        // the street lookup under way turns the map's gestures off
        drag(mapView, 300, 0);
        assertEquals(dragged.longitude, g.getCameraPosition().target.longitude, 1e-12);
        awaitStreet(map, "Avenida Italia 3000");
    }

    @Test
    public void theStreetFieldSearchesAnAddressAndTheChoiceMovesTheMap() throws Exception {
        PhoneGeocoder.add("Avenida Brasil", "2500", LAT, LNG);
        PhoneGeocoder.add("Avenida Italia", "3000", LAT + 0.01, LNG + 0.006);
        MapActivity map = launch();
        awaitStreet(map, "Avenida Brasil 2500");

        map.findViewById(R.id.txtCalle).performClick();
        // Clicking the street field starts ToActivity for result. Robolectric does not launch it,
        // so the test builds it from the recorded intent.
        Intent toIntent = shadowOf(map).getNextStartedActivityForResult().intent;
        ToActivity to = Robolectric.buildActivity(ToActivity.class, toIntent).setup().get();
        DelayAutoCompleteTextView search = to.findViewById(R.id.geo_autocomplete);
        search.setText("Italia");
        // Advances the main looper by one second so the field's delayed filtering runs and queries
        // the geocoder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Places can't be reached here: the geocoder's match, then the footer row
        await("suggestions", () -> search.getAdapter().getCount() == 2);
        // the user taps the first suggestion: the field gets its text, then the chosen address
        List<String> texts = new ArrayList<>();
        // Added only after the suggestions load, so the list records just the text changes caused
        // by the tap.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        search.showDropDown();
        idle();
        // Commits the completion at position 0, which selects the first suggestion in the shown
        // drop-down.
        search.onCommitCompletion(new CompletionInfo(0, 0, null));
        assertEquals(List.of("3000, Avenida Italia 3000, Montevideo", "Avenida Italia 3000, Montevideo"), texts);
        to.findViewById(R.id.btnContinuarDestino).performClick();

        ShadowActivity shadowTo = shadowOf(to);
        assertEquals(Activity.RESULT_OK, shadowTo.getResultCode());
        // Hands ToActivity's result to MapActivity's onActivityResult, as the system would when
        // ToActivity finishes.
        shadowOf(map).receiveResult(toIntent, shadowTo.getResultCode(), shadowTo.getResultIntent());
        // The camera moves to the chosen place, 0.01 degrees north of the default centre.
        assertEquals(LAT + 0.01, mapOf(map, R.id.mapa).getCameraPosition().target.latitude, 1e-9);
        awaitStreet(map, "Avenida Italia 3000");
    }

    /**
     * Seeds the dispatch server with trip t1 in the given state. It also writes lastUUID and the
     * last pickup coordinates to Config, so the launch finds a trip on record.
     */
    private void tripOnRecord(int state) {
        DispatchServer.Trip t = new DispatchServer.Trip();
        t.id = "t1";
        t.email = loggedIn("ana@example.com").email;
        t.lat = t.taxiLat = LAT;
        // Pickup and taxi are both placed at the default centre.
        t.lng = t.taxiLng = LNG;
        t.state = state;
        dispatch.trips.put(t.id, t);
        Config.writeConfigString(app, "lastUUID", t.id);
        Config.writeConfigFloat(app, "lastLat", (float) LAT);
        Config.writeConfigFloat(app, "lastLon", (float) LNG);
    }

    @Test
    public void anAssignedTripOnRecordReopensTheTrip() throws Exception {
        // State 1 reopens MapTripActivity and state 0 reopens SearchActivity, as the two tests
        // assert.
        tripOnRecord(1);
        launch();
        awaitStarted(MapTripActivity.class);
    }

    @Test
    public void aPendingTripOnRecordReopensTheSearch() throws Exception {
        tripOnRecord(0);
        launch();
        awaitStarted(SearchActivity.class);
    }
}
