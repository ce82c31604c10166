/*
 * Static helpers shared by the screens. They cover device and user identity read from Config, MQTT
 * channel names, and one shared connector that is handed to whichever screen is showing. They also
 * provide the pipe-separated format used for every server command, device info, an error dialog, a
 * metre offset of a map point, and reverse geocoding into a JSON object.
 */
package com.galnotor.pasajero.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.galnotor.pasajero.BuildConfig;
import com.galnotor.pasajero.R;
import com.galnotor.pasajero.config.Config;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static final String COUNTRY_CODE = "UY";
    public static final String COUNTRY = "Uruguay";

    // Clave de Google Places: no está en el código; sin ella la búsqueda de direcciones usa el Geocoder
    public static final String GOOGLE_PLACES_KEY = "GOOGLE_PLACES_KEY_PLACEHOLDER";

    /**
     * Earth's equatorial radius in metres, used by move.
     */
    private static final double RADIO_TIERRA = 6378137;

    // Una conexión MQTT por aplicación
    private static MqttConnector mqttConnector;
    /**
     * The application context the current connector was created for; a different one forces a new
     * connector.
     */
    private static Context mqttAplicacion;

    public static String getAppId(Activity activity, Context context) {
        // Both arguments are ignored; the app id is the build flavor name.
        return BuildConfig.FLAVOR;
    }

    // Identificador del dispositivo: se crea una vez por instalación
    public static synchronized String getIMEI(Context context) {
        // The id is kept under keyDeviceUUID. The first call generates a random UUID and stores
        // it, and synchronized stops two concurrent first calls from saving two different ids.
        String id = Config.readConfigString(context, Config.keyDeviceUUID);
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            Config.writeConfigString(context, Config.keyDeviceUUID, id);
        }
        return id;
    }

    public static String getUserEmail(Context context) {
        return Config.readConfigString(context, Config.keyUser);
    }

    public static String getUserPassword(Context context) {
        return Config.readConfigString(context, Config.keyPassword);
    }

    public static String getUserPhone(Context context) {
        return Config.readConfigString(context, Config.keyCelular);
    }

    // Canal en el que el servidor escucha a este dispositivo
    public static String getMqttChannel(Activity activity, Context context) {
        // With flavor "demo" and device id "abc" this gives "demo/servidor/abc".
        return getAppId(activity, context) + "/servidor/" + getIMEI(context);
    }

    public static MqttConnector getMqttConnector(Context context, Activity activity) {
        Context aplicacion = context.getApplicationContext();
        // A new connector is created when none exists or the application context changed. It
        // subscribes to this device's topic "appId/deviceId" and to "appId/all".
        if (mqttConnector == null || mqttAplicacion != aplicacion) {
            mqttAplicacion = aplicacion;
            String appId = getAppId(activity, context);
            String[] topicos = {appId + "/" + getIMEI(context), appId + "/all"};
            mqttConnector = new MqttConnector(context, activity, context.getString(R.string.mqtt_server), topicos,
                    context.getString(R.string.mqtt_user), context.getString(R.string.mqtt_password));
        } else {
            // Las respuestas van a la pantalla que se está mostrando
            mqttConnector.setMyContext(context);
            // On reuse, the connector is switched to the calling context and activity, then
            // reconnect is called.
            mqttConnector.setMyActivity(activity);
            mqttConnector.reconnect();
        }
        return mqttConnector;
    }

    /**
     * A null field becomes an empty string, and an empty list gives "": ["CO=LI", "x", null] gives
     * "CO=LI|x|".
     */
    public static String createPipeSeparator(ArrayList<String> campos) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < campos.size(); i++) {
            if (i > 0) {
                sb.append('|');
            }
            if (campos.get(i) != null) {
                sb.append(campos.get(i));
            }
        }
        return sb.toString();
    }

    // Conserva los campos vacíos: "a||b" da tres campos
    public static ArrayList<String> splitPipeText(String texto) {
        // The pipe is escaped because split takes a regex. The -1 limit keeps trailing empty
        // fields, so "a|b|" gives three fields instead of two.
        return new ArrayList<String>(Arrays.asList(texto.split("\\|", -1)));
    }

    public static String getDeviceName() {
        // Avoids repeating the maker: manufacturer "LGE" with model "Nexus 5" gives "LGE Nexus 5",
        // while a model that already starts with the maker is returned as is.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * A single OK button with no listener, which only dismisses the dialog.
     */
    public static void showError(Context context, Activity activity, String titulo, String texto) {
        new AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMessage(texto)
                .setPositiveButton(context.getString(R.string.ok), null)
                .show();
    }

    // Punto a tantos metros al norte y al este de otro
    public static LatLng move(LatLng punto, double metrosNorte, double metrosEste) {
        // Treats the Earth as locally flat. 1000 m north adds 1000/6378137 rad, about 0.008983°.
        // East is divided by cos(latitude), so at latitude -34.9 (cos about 0.8202) 1000 m east
        // adds about 0.01095°. Near the poles the cosine nears zero and the longitude shift grows
        // without bound.
        double dLat = Math.toDegrees(metrosNorte / RADIO_TIERRA);
        double dLng = Math.toDegrees(metrosEste / (RADIO_TIERRA * Math.cos(Math.toRadians(punto.latitude))));
        return new LatLng(punto.latitude + dLat, punto.longitude + dLng);
    }

    // Calle, número, localidad y país de un punto, según el Geocoder del dispositivo
    public static JSONObject obtenerDireccionGeocode(Context context, Locale locale, LatLng latLng) {
        // These defaults are returned when no address is found or the lookup fails.
        String direccion = "Calle no encontrada";
        String numero = "";
        String localidad = "";
        String pais = "";
        try {
            // Asks for at most one result. An IOException, such as having no geocoding service or
            // network, leaves all the defaults in place.
            List<Address> direcciones = new Geocoder(context, locale).getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (direcciones != null && !direcciones.isEmpty()) {
                Address address = direcciones.get(0);
                if (address.getThoroughfare() != null) {
                    direccion = address.getThoroughfare();
                    // The door number is taken only when a street was found, so a number never
                    // appears without its street.
                    if (address.getSubThoroughfare() != null) {
                        numero = address.getSubThoroughfare();
                    }
                }
                if (address.getLocality() != null) {
                    localidad = address.getLocality();
                }
                if (address.getCountryName() != null) {
                    pais = address.getCountryName();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The returned object always has the keys direccion, numero, localidad and pais, each
        // holding a non-null string.
        JSONObject dir = new JSONObject();
        try {
            dir.put("direccion", direccion);
            dir.put("numero", numero);
            dir.put("localidad", localidad);
            dir.put("pais", pais);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dir;
    }
}
