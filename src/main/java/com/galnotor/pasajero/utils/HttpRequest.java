/*
 * Base AsyncTask for backend calls; execute takes the endpoint URI string and a JSONObject of
 * parameters. getBaseURI adds timestamp, version and app fields, encrypts the JSON with Cryptovet
 * into a "token" query parameter, and sends a GET with Basic authentication. doInBackground
 * retries a null result every 5 seconds and parses the body into WSRespuestaJson. onPostExecute
 * then hands that object, or null, to the subclass's onResponse on the UI thread. Cryptovet.setKey
 * must have run before the first request.
 */
package com.galnotor.pasajero.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.galnotor.pasajero.config.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequest extends AsyncTask<Object, Void, WSRespuestaJson> {

	protected String _usuario;
	protected String _password;	
	/**
	 * The constructor always overwrites this with the first extra argument, or with 3 when none is
	 * given.
	 */
	protected Integer reintentos = 5;
	
	public HttpRequest(String usuario, String password, Integer... params) {
		
		if (Integer.parseInt(Build.VERSION.SDK) < 8) { // android apis smaller than 2.2
			System.setProperty("http.keepAlive", "false"); // desactiva keep-alive
		}
		
		_usuario = usuario;
		_password = password;
		reintentos = params.length < 1 ? 3 : params[0];
	}
		
	@Override
	protected void onPostExecute(WSRespuestaJson json) {
		
		super.onPostExecute(json);
        onResponse(json);
	}

	@Override
	protected WSRespuestaJson doInBackground(Object... objects) {

		JSONObject par = (JSONObject) objects[1];
		String resultado = getBaseURI((String) objects[0], par);
		// Example with reintentos 3: after the first call, retries run at i = 1, 2 and 3, so four
		// attempts and up to 15 seconds of sleep.
		int i = 1;

		// Reintenta cada 5 segundos mientras no haya respuesta
		while ((resultado == null) && (i < reintentos + 1)) {
			try {
				Thread.sleep(5 * 1000);
				resultado = getBaseURI((String) objects[0], par);
				i += 1;
			} catch (InterruptedException e) {
				return null;
			}
		}

		WSRespuestaJson resp = null;
		
		// A body that is not valid JSON also leaves resp null, so onResponse can receive null.
		if (resultado != null && resultado != "" && resultado != "error") {
			try {
				JSONObject jObject = new JSONObject(resultado);
				resp = new WSRespuestaJson(jObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resp;
	}
	
	public abstract void onResponse(WSRespuestaJson out);
	
	public String getBaseURI(String baseURI, JSONObject json) {
	    
	    String result = null;
		HttpURLConnection conn = null;
		
		try {
		    
			// Obtiene el timestamp UTC y lo agrega al json de parámetros a
			// enviar
			String timestampUtc = GetUTCdatetimeAsString();
			// These puts change the caller's JSONObject itself, and each retry overwrites
			// timestamp with a fresh value.
			json.put("timestamp", timestampUtc);

			// Versión de la aplicación
			json.put("version", Config.appVersion);

			// Identificador de la aplicación
			json.put("app", "VET");
			
			// Parámetros a enviar
			String parametros = json.toString();
			
			// Encriptado de parámetros
			String parametrosEncriptados = Cryptovet.encrypt(parametros);
			
			String asciiSafeBaseURI = Uri.encode(baseURI, "@#&=*+-_.,:!?()/~'%");
			
			// appendQueryParameter percent-encodes the Base64 characters '+', '/' and '='.
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("token", parametrosEncriptados);
			
		    String query = builder.build().getEncodedQuery();
			URL url = new URL(asciiSafeBaseURI + "?" + query);

			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000 /* milliseconds */);
			conn.setConnectTimeout(5000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			
			String userCredentials = "USERNAME_PLACEHOLDER:PASSWORD_PLACEHOLDER";
			String basicAuth = "Basic " + new String(android.util.Base64.encode(userCredentials.getBytes(), android.util.Base64.NO_WRAP));
			conn.setRequestProperty("Host", "203.0.113.10:81");
			conn.setRequestProperty("Authorization", basicAuth);

			conn.connect();
		
			// Only HTTP 200 reads the body; any other status leaves result null, which makes
			// doInBackground retry.
			System.out.println("RESPUESTA: " + conn.getResponseCode());
			
			// Si se recibe un HTTP OK
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				result = getResult(is);
			}
			
		} catch (Exception e) {
			
			// Every exception, including a failed encryption or a timeout, also yields null.
			e.printStackTrace(System.err);
			
		} finally {
			
			if (conn != null) {
				conn.disconnect();
			}
			
		}
		
		return result;
	}
	
	private String getResult(InputStream is) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		String result = "";
		while ((line = rd.readLine()) != null) {
			// Each line gets a trailing "\n"; JSONObject parsing ignores that whitespace.
			result += line + "\n";
		}
		return result;
	}
	
	public static String GetUTCdatetimeAsString() {
		// Produces 14 digits from year down to seconds in UTC; a new formatter per call means no
		// SimpleDateFormat instance is shared between threads.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String utcTime = sdf.format(new Date());
		return utcTime;
	}
}
