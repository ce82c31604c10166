package com.galnotor.pasajero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.galnotor.pasajero.activities.MapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapActivityTest extends AppTest {

    @Test
    public void opensOnTheDefaultCentreAndShowsItsStreet() throws Exception {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        awaitConnected();
        EditText calle = map.findViewById(R.id.txtCalle);
        await("street", () -> calle.getText().toString().equals("Calle no encontrada"));
    }
}
