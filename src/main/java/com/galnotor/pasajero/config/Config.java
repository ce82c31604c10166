/*
 * Holds app-wide constants and typed access to one private SharedPreferences file named "config".
 * The key-name constants are passed to the static read and write helpers. Those helpers open the
 * same file on every call, so a value written by a write helper is seen by the matching read
 * helper. Reads fall back to "", false or 0 when a key is absent, and writes commit synchronously.
 * Constructing a Config also loads the assets file config.properties into a static Properties
 * object shared by all instances. HttpRequest sends the mutable static appVersion as the "version"
 * field of every request, so it should be set before the first request.
 */
package com.galnotor.pasajero.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

    /**
     * Coordinate pair in decimal degrees; the negative values place it south of the equator and
     * west of Greenwich.
     */
    public static final double latPorDefecto = -34.895106;
    public static final double longPorDefecto = -56.1670901;

	/**
	 * Static, so every Config instance loads into the same object, and a second construction
	 * reloads the file over the keys already present.
	 */
	private static Properties properties = new Properties();

	public static final String subscribeKey = "SUBSCRIBE_KEY_PLACEHOLDER";
	public static final String publishKey = "PUBLISH_KEY_PLACEHOLDER";

    public static final String fbAppId = "FB_APP_ID_PLACEHOLDER";

    public static final boolean permitirLlamadas=true;

	/**
	 * These strings are preference key names, not stored values; keyPais and keyLocalidad likewise
	 * are passed as keys to readConfigString by GeoAutoCompleteAdapter.
	 */
	public static final String keyUser = "user";
	public static final String keyPassword = "password";
	public static final String keyNombre = "nombre";
	public static final String keyApellido = "apellido";
	public static final String keyCelular = "celular";
	public static final String keyUserId = "userId";
	public static final String keyDeviceUUID = "deviceUUID";
	public static final String keyLoggedIn = "loggedIn";
	public static final String keyFavoritos = "favourites";
	public static final String keyHistorico = "history";
	public static final String keyEstaVerificado = "estaVerificado";
	public static final String keyCodigoVerificacion = "codigoVerificacion";
	public static final String chequearReferido = "chequearReferido";
	public static final String keyPais = "PE";
	public static final String keyLocalidad = "Lima";
	public static final String keyUltimaLatitud = "lastLat";
	public static final String keyUltimaLongitud = "lastLong";
	
	// Codificado AES
	public static final String aesKey = "AES_KEY_PLACEHOLDER";
	
	// Para cuando un nuevo viaje es creado, dejar estos datos con el último viaje
	// utilizado
	public static final String keyUltimoViaje_OrigenCalle = "origenCalle";
	public static final String keyUltimoViaje_OrigenNumero = "origenNumero";
	public static final String keyUltimoViaje_OrigenReferencia = "origenReferencia";
	public static final String keyUltimoViaje_DestinoReferencia = "destinoReferencia";
	public static final String keyUltimoViaje_Incentivo = "incentivo";
	public static final String keyUltimoViaje_LatitudArribo = "latitudArribo";
	public static final String keyUltimoViaje_LongitudArribo = "longitudArribo";

	// Constructor
	public Config(Context context) {
		readConfig(context);
	}
	
	// Lee el config.properties
	private void readConfig(Context context) {
		
		Resources resources = context.getResources();
		AssetManager assetManager = resources.getAssets();
		
        // Read from the /assets directory
        try (InputStream inputStream = assetManager.open("config.properties")) {
			// A missing or unreadable asset only prints the stack trace and leaves properties as
			// it was; try-with-resources closes the stream either way.
			properties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Lee una variable desde las preferencias
	public static String readConfigString(Context context, String key) {
        SharedPreferences mPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Absent keys return "" rather than null, so callers can call isEmpty() on the result
        // directly.
        return mPreferences.getString(key, "");
    }

    public static boolean readConfigBoolean(Context context, String key) {
        SharedPreferences mPreferences = context.getSharedPreferences("config",Context.MODE_PRIVATE);
        return mPreferences.getBoolean(key, false);
    }

	public static float readConfigFloat(Context context, String key) {
        SharedPreferences mPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Absent keys return 0, which GeoAutoCompleteAdapter treats as no stored position.
        return mPreferences.getFloat(key, 0);

    }

	
	// Graba float en la config
	public static boolean writeConfigFloat(Context context, String key, float val) {
        boolean resp = false;

        try {
            SharedPreferences mPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.putFloat(key, val);
            // commit() writes to disk before returning, but its boolean result is not checked, so
            // resp being true means only that no exception was thrown.
            preferencesEditor.commit();
            resp = true;
        } catch (Exception e) { }

        return resp;
    }
	
	// Actualiza el valor de la propiedad
	public static boolean writeConfigString(Context context, String key, String val) {
        boolean resp = false;
        try {
            SharedPreferences mPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.putString(key, val);
            preferencesEditor.commit();
            resp = true;
        } catch (Exception e) { }

        return resp;
    }

    public static boolean writeConfigBoolean(Context context, String key, boolean val) {
        boolean resp = false;

        try {
            SharedPreferences mPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.putBoolean(key, val);
            preferencesEditor.commit();
            resp = true;
        } catch (Exception e) { }

        return resp;
    }
	
	// DNS del servidor
	public static String getServerWSPasajeroURI() {
		return "https://backend.example:81/backend-war/webresources/com.galnotor.pasajero/";
	}
	
	// DNS del servidor
	public static String getServerWSTaxiURI() {
		return "https://backend.example:81/backend-war/webresources/taxi/";
	}
	
	// DNS del servidor
	public static String getServerWSServidorURI() {
		return "https://backend.example:81/backend-war/webresources/servidor/";
	}
	
	// Info version app
	public static String appVersion="X";

    // Flag para verificar SMS por nuestra cuenta
    public static boolean verificarSMSPropio = false;
}
