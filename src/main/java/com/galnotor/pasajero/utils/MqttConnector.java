/*
 * Keeps one MQTT connection to a broker, publishes pipe-separated command strings, and turns
 * pipe-separated replies into calls on whichever screen is current. The constructor stores the
 * context, activity, broker URI, credentials and topics. connectMqtt then builds a
 * MqttAndroidClient, installs the connection callback and connects asynchronously. A successful
 * first connect, or an automatic reconnect, leads to subscribeToTopics. publishMessage sends a QoS
 * 0 message and starts an MqttTimeout, and the shared timeout field is finished when any reply
 * arrives on a topic containing the device IMEI. Replies are split into fields, field 0 picks the
 * command, and the runtime type of the current activity decides which method receives the result
 * or which screen is started.
 */
package com.galnotor.pasajero.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.galnotor.pasajero.R;
import com.galnotor.pasajero.activities.BoardActivity;
import com.galnotor.pasajero.activities.FavoriteActivity;
import com.galnotor.pasajero.activities.HistoryActivity;
import com.galnotor.pasajero.activities.LoginActivity;
import com.galnotor.pasajero.activities.MapActivity;
import com.galnotor.pasajero.activities.MapTripActivity;
import com.galnotor.pasajero.activities.MessageActivity;
import com.galnotor.pasajero.activities.RegisterActivity;
import com.galnotor.pasajero.activities.SearchActivity;
import com.galnotor.pasajero.activities.ToActivity;
import com.galnotor.pasajero.activities.VerifyActivity;
import com.galnotor.pasajero.config.Config;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Each instance holds at most one client at a time. It also holds the one tracked reply timeout
 * and the activity that incoming replies are routed to.
 */
public class MqttConnector {

    /**
     * Used for toasts, config reads and starting activities. Intents started from it carry
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an Activity.
     */
    private Context myContext;
    /**
     * Target of reply dispatch: the message listener checks its runtime type each time a message
     * arrives, so replacing it with setMyActivity redirects later replies without resubscribing.
     * The client itself is built with whichever activity is set when connectMqtt runs.
     */
    private Activity myActivity;

    /**
     * Null until connectMqtt runs; reconnect builds a new client only while this is null.
     */
    private MqttAndroidClient mqttAndroidClient;

    /**
     * Gates every diagnostic toast in this class; while it is false, only Log output and printed
     * stack traces report connection, subscription and publish events.
     */
    private boolean debugToasting = false;

    /**
     * Broker URI and credentials read by connectMqtt. The password must be non-null, because it is
     * converted with toCharArray before connecting.
     */
    private String serverUri;
    private String username;
    private String password;

    /**
     * Set by the two-argument publishMessage and finished by the first reply on an IMEI topic.
     * Only one is tracked: a second publish before a reply replaces it, and the earlier timeout
     * can no longer be reached from here.
     */
    private MqttTimeout timeout;

    /**
     * Subscribed after the first connect and again after every automatic reconnect; it must be
     * non-null whenever subscribeToTopics runs.
     */
    private String[] subscriptionTopics;

    /**
     * The client field is always null on a new instance, so construction always starts an
     * asynchronous connect. The result is known only through the callbacks, and a three-argument
     * publishMessage made before the connection is up returns false.
     */
    public MqttConnector(Context context, Activity activity, String _serverUri, String[] _subscriptionTopics, String _username, String _password) {
        setMyContext(context);
        setMyActivity(activity);
        serverUri = _serverUri;
        username = _username;
        password = _password;
        subscriptionTopics = _subscriptionTopics;

        if (mqttAndroidClient == null) {
            connectMqtt();
        }
    }

    /**
     * Builds and connects a new client only when none exists, for example after
     * setMqttAndroidClient(null). With a client present it does nothing and leaves reconnection to
     * the library's automatic reconnect.
     */
    public void reconnect()
    {
        if (mqttAndroidClient == null) {
            connectMqtt();
        }
    }

    public MqttAndroidClient getMqttAndroidClient() {
        return mqttAndroidClient;
    }

    /**
     * Replacing the client bypasses connectMqtt, so the callback, connect options and
     * subscriptions are only what the passed client already has.
     */
    public void setMqttAndroidClient(MqttAndroidClient mqttAndroidClient) {
        this.mqttAndroidClient = mqttAndroidClient;
    }

    /**
     * Creates the client, registers the connection callback and starts an asynchronous connect.
     * Nothing here waits for the result; subscribing happens later in onSuccess or in
     * connectComplete.
     */
    private void connectMqtt() {

        // generateClientId returns a new random id on each call, so each client built here
        // connects under its own id.
        String clientId = MqttClient.generateClientId();
        mqttAndroidClient = new MqttAndroidClient(myActivity, serverUri,
                clientId);
        mqttAndroidClient.setTraceEnabled(true);
        // MqttCallbackExtended adds connectComplete, which fires both for the first connect and
        // for each automatic reconnect.
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {

                // After an automatic reconnect, subscriptions are renewed here because onSuccess
                // of the original connect call does not run again. The first connect subscribes
                // from onSuccess instead.
                if (reconnect) {
                    addToHistory("Reconnected to : " + serverURI);
                    subscribeToTopics();
                } else {
                    addToHistory("Connected to: " + serverURI);

                    // On the first connect only, a logged-in user on the map screen whose
                    // lastScreen is not BOARD has a CO=PO command sent for the last stored UUID.
                    if ((getMyActivity() instanceof MapActivity) && Config.readConfigBoolean(getMyContext(), Config.keyLoggedIn)) {
                        MapActivity mapActivity = (MapActivity) getMyActivity();
                        if (mapActivity.lastScreen != MapActivity.LastScreen.BOARD) {
                            //Si llega la reconexion con un uuid lo posiciono
                            String lastUUID = Config.readConfigString(getMyContext(), "lastUUID");
                            // No command is sent when no UUID has been stored.
                            if (!lastUUID.equals("")) {
                                ArrayList<String> mensajeEnviar = new ArrayList<>();
                                // The joined string keeps this field order, with the command first
                                // and the stored UUID last.
                                mensajeEnviar.add("CO=PO");
                                mensajeEnviar.add(Utils.getAppId(getMyActivity(), getMyContext()));
                                mensajeEnviar.add(Utils.getUserEmail(getMyActivity()));
                                mensajeEnviar.add(Utils.getUserPassword(getMyActivity()));
                                mensajeEnviar.add(Utils.getIMEI(getMyActivity()));
                                mensajeEnviar.add(lastUUID);
                                // createPipeSeparator joins the list, and an empty result skips
                                // the send.
                                String mjsn = Utils.createPipeSeparator(mensajeEnviar);
                                if (!mjsn.equals("")) {
                                    String tema = Utils.getMqttChannel(getMyActivity(), getMyContext());
                                    // A null timeout means this command starts no MqttTimeout; its
                                    // reply finishes only whatever timeout the field already
                                    // holds.
                                    boolean seEnvio = publishMessage(tema, mjsn, null);
                                    if (!seEnvio) {
                                        //SI NO PUDO ENVIAR
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause) {

                // Only logged. Automatic reconnect is enabled in the connect options, so recovery
                // and resubscription arrive later through connectComplete with reconnect set to
                // true.
                addToHistory("The Connection was lost.");

            }

            @Override
            public void messageArrived(String topic, MqttMessage message)
                    throws Exception {
                // Replies are parsed by the listener attached in subscribeToTopics; this callback
                // only shows a debug toast.
                if (debugToasting) {
                    Toast.makeText(getMyContext(), "MQTT llega mensaje: " + message.toString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                try {
                    // getMessage can throw MqttException. It is caught so that a failed lookup
                    // only logs and never escapes the callback.
                    MqttMessage message = token.getMessage();
                    if (debugToasting) {
                        Toast.makeText(getMyContext(), "MQTT enviado OK: " + message.toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (MqttException e) {
                    if (debugToasting) {
                        Toast.makeText(getMyContext(), "MQTT enviado ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    e.printStackTrace();
                }
            }
        });

        // The connection uses automatic reconnect and a persistent session (clean session false),
        // so the broker can keep subscriptions and queued QoS 1 or 2 messages across reconnects.
        // It also sets a 30 second connect timeout and a 600 second keep-alive.
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(false);
        mqttConnectOptions.setConnectionTimeout(30);
        mqttConnectOptions.setKeepAliveInterval(600);
        mqttConnectOptions.setUserName(username);
        // toCharArray throws NullPointerException when no password was given, before any connect
        // is attempted.
        mqttConnectOptions.setPassword(password.toCharArray());

        try {
            // The connect result is reported only through this listener. A synchronous
            // MqttException is printed and leaves the client built but unconnected; reconnect()
            // then does nothing, because the field is already set.
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    addToHistory("Conectó! " + serverUri);

                    // These options apply from the first successful connect. Up to 100 messages
                    // published while disconnected are held in memory and not persisted, so they
                    // are lost if the process ends. With delete-oldest off, a full buffer rejects
                    // new messages instead of dropping old ones.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);

                    // This is the subscription after the initial connect; later reconnects
                    // resubscribe from connectComplete.
                    subscribeToTopics();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (debugToasting) {
                        Toast.makeText(getMyContext(), "MQTT falla conexion a servidor " + serverUri, Toast.LENGTH_SHORT).show();
                    }
                    // The failure is only reported; no retry is started from this listener.
                    addToHistory("Failed to connect to: " + serverUri);
                }
            });
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Connection events go to logcat under the MQTT tag and nothing is stored.
     */
    private void addToHistory(String mainText) {
        Log.d("MQTT", mainText);
    }

    /**
     * Publishes with a fresh MqttTimeout stored in the shared field, so a later reply on an IMEI
     * topic can finish it. The inner boolean is not used, so this returns true even when the
     * client was absent or disconnected. It returns false only when creating the timeout throws.
     */
    public boolean publishMessage(String topic, String sentMessage) {
        boolean resultado=true;
        try {
            //si no le cuento el evento invierto el valor de resultado
            //si le cuento el evento, se devuelve true, se olvida
            timeout = new MqttTimeout(getMyActivity(),true,true, null);
            publishMessage(topic, sentMessage, timeout);
        } catch (Exception ex) {
            if (timeout!=null) {
                timeout.finishear();
            }
            resultado=false;
        }
        return resultado;
    }

    /**
     * Returns true only when a client exists, is connected, and publish did not throw; a missing
     * or disconnected client returns false without an exception. The timeout is started before the
     * connection check and is finished here only when an exception is caught, so on the
     * disconnected path it is left as started.
     */
    public boolean publishMessage(String topic, String sentMessage, MqttTimeout _timeout) {
        boolean resultado=false;
        try {
            if (debugToasting) {
                Toast.makeText(getMyContext(), "MQTT enviando: " + sentMessage, Toast.LENGTH_SHORT).show();
            }

            // The payload may carry user credentials, so only the topic is logged
            Log.d("MQTT enviando:", topic);

            if(_timeout!=null) {
                _timeout.iniciar();
            }

            MqttMessage message = new MqttMessage();
            // getBytes encodes with the platform default charset, and replies are decoded with
            // message.toString, so both directions in this class use that charset.
            message.setPayload(sentMessage.getBytes());
            // With QoS 0 there is no acknowledgment or retry, so a lost request shows up only
            // through the timeout or a missing reply.
            message.setQos(0); // 0 = At Most Once, 1 = At Least Once, 2 = Exactly Once

            if (mqttAndroidClient!=null) {
                if (mqttAndroidClient.isConnected()) {

                    // publish is asynchronous: true here means the message was handed to the
                    // client, not that the broker received it.
                    mqttAndroidClient.publish(topic, message);
                    addToHistory("Message Published");
                    resultado=true;
                }
            }
        } catch (Exception ex) {
            if (debugToasting) {
                Toast.makeText(getMyContext(), "MQTT enviado ERROR: " + sentMessage + " - " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            if (_timeout!=null) {
                _timeout.finishear();
            }
        }
        return resultado;
    }

    /**
     * Each topic is subscribed twice at QoS 0. The first call only reports success or failure
     * through its action listener, and the second attaches the message listener that parses
     * replies. A null topic array throws NullPointerException.
     */
    public void subscribeToTopics() {

        try {
            for(int numerotopico=0;numerotopico<subscriptionTopics.length;numerotopico++) {
                String topico=subscriptionTopics[numerotopico];
                mqttAndroidClient.subscribe(topico, 0, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        if (debugToasting) {
                            Toast.makeText(getMyContext(), "MQTT subscripcion OK: " + asyncActionToken.getTopics().toString(), Toast.LENGTH_SHORT).show();
                        }
                        addToHistory("Subscribed!");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        if (debugToasting) {
                            Toast.makeText(getMyContext(), "MQTT falla subscripcion", Toast.LENGTH_SHORT).show();
                        }
                        addToHistory("Failed to subscribe");
                    }
                });

                // This listener is rebuilt on every connect and reconnect, and it reads
                // getMyActivity when each message arrives, so replies follow the activity
                // currently set.
                mqttAndroidClient.subscribe(topico, 0, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        // message Arrived!
                        System.out.println("Message: " + topic + " : " + new String(message.getPayload()));
                        Log.d("MSJ MQTT", message.toString());

                        // Only topics that contain a slash followed by this device's IMEI are
                        // parsed; every other topic goes to the /all test.
                        if (topic.contains("/"+Utils.getIMEI(getMyActivity()))) {

                            //siempre que llegue un mensaje, detengo el timeout
                            if(timeout!=null) {
                                // The tracked timeout is finished before parsing, so it ends even
                                // for replies that fail to parse or match no command.
                                timeout.finishear();
                            }

                            // Each branch reads fields by fixed index. A reply with fewer fields
                            // than its branch reads throws IndexOutOfBoundsException out of this
                            // listener and skips the rest of the dispatch for that message.
                            ArrayList<String> resp = Utils.splitPipeText(message.toString());
                            String comando = resp.get(0);

                            //HAY Q RESOLVER LAS VARIABLES POR CADA PANTALLA Y SU ACCION ASOCIADA
                            if (comando.equals("RTA=LI")) {
                                // Fields 1 and 2 are both read before the screen check, so RTA=LI
                                // needs at least three fields even when it is ignored. Only field
                                // 1 equal to OK counts as success.
                                String second_parameter = resp.get(1);
                                String codigo_asociado = resp.get(2);

                                if (getMyActivity() instanceof LoginActivity) {
                                    if (second_parameter.equals("OK")) {
                                        ((LoginActivity) getMyActivity()).loginOK();
                                    } else {
                                        ((LoginActivity) getMyActivity()).loginERROR();
                                    }
                                }
                            }
                            // Unlike RTA=LI, this reply is routed to both RegisterActivity and
                            // LoginActivity, with the same OK rule on field 1.
                            if (comando.equals("RTA=LIA")) {
                                String second_parameter = resp.get(1);
                                String codigo_asociado =  resp.get(2);


                                if (getMyActivity() instanceof RegisterActivity) {
                                    if (second_parameter.equals("OK")) {

                                        ((RegisterActivity) getMyActivity()).loginOK();
                                    } else {

                                        ((RegisterActivity) getMyActivity()).loginERROR();
                                    }
                                }
                                if (getMyActivity() instanceof LoginActivity) {
                                    if (second_parameter.equals("OK")) {
                                        ((LoginActivity) getMyActivity()).loginOK();
                                    } else {
                                        ((LoginActivity) getMyActivity()).loginERROR();
                                    }
                                }
                            }

                            // Field 1 selects one of two string resources passed to forgetResult;
                            // any value other than OK yields the error text.
                            if (comando.equals("RTA=RCO")) {
                                String second_parameter = resp.get(1);
                                String codigo_asociado = resp.get(2);

                                if (getMyActivity() instanceof LoginActivity) {
                                    if (second_parameter.equals("OK")) {
                                        ((LoginActivity) getMyActivity()).forgetResult(getMyContext().getString(R.string.contrasena_enviada_ok));
                                    } else {
                                        ((LoginActivity) getMyActivity()).forgetResult(getMyContext().getString(R.string.contrasena_enviada_error));
                                    }
                                }
                            }

                            if (comando.equals("RTA=CI")) {
                                //RTA=CI|<Importe en Pesos>|<Importe con Descuento>|<Distancia Estimada>|<Tiempo Estimado>|<texto>

                                String importe_en_pesos = resp.get(1);
                                String importe_con_descuento = resp.get(2);
                                String distancia_estimada = "";
                                String tiempo_estimado = "";
                                String texto = "";
                                // Fields 3 to 5 are read only when all six fields are present. A
                                // shorter reply, such as one with three fields, passes empty
                                // strings for distance, time and text, while fields 1 and 2 are
                                // always required.
                                if (6 <= resp.size()) {
                                    distancia_estimada = resp.get(3);
                                    tiempo_estimado = resp.get(4);
                                    texto = resp.get(5);
                                }

                                if (getMyActivity() instanceof ToActivity) {
                                    ((ToActivity) getMyActivity()).calcularEstimacion_OK(importe_en_pesos, importe_con_descuento, distancia_estimada, tiempo_estimado, texto);
                                }
                            }

                            //PANTALLA DE ALTA/REGISTRO
                            if ((comando.equals("RTA=RP"))||(comando.equals("RTA=RPA"))) {
                                // Both register commands read fields 1 to 3 before checking the
                                // screen, so at least four fields are needed. On OK, field 3 is
                                // passed on; otherwise fields 1 and 2 go to registerERROR.
                                String second_parameter = resp.get(1);
                                String second_parameter_error = resp.get(2);
                                String codigo_asociado = resp.get(3);

                                if (getMyActivity() instanceof RegisterActivity) {
                                    if (second_parameter.equals("OK")) {
                                        ((RegisterActivity) getMyActivity()).registerOK(codigo_asociado);
                                    } else {
                                        ((RegisterActivity) getMyActivity()).registerERROR(second_parameter, second_parameter_error);
                                    }
                                }
                            }

                            //VERIFICACION DE ALTA
                            if (comando.equals("RTA=VC")) {
                                // Only field 1 is needed, and any non-OK value goes to verifyERROR
                                // without further detail.
                                String second_parameter = resp.get(1);

                                if (getMyActivity() instanceof VerifyActivity) {
                                    if (second_parameter.equals("OK")) {
                                        ((VerifyActivity) getMyActivity()).verifyOK();
                                    } else {
                                        ((VerifyActivity) getMyActivity()).verifyERROR();
                                    }
                                }
                            }

                            //Pedir un servicio
                            if (comando.equals("RTA=PV")) {
                                Log.d("MSJ Activity", getMyActivity().getLocalClassName());
                                // Field 3, the UUID, is read only on OK, so an error reply needs
                                // just three fields; errors pass fields 1 and 2 to searchERROR.
                                String second_parameter = resp.get(1);
                                String third_parameter = resp.get(2);

                                if (getMyActivity() instanceof SearchActivity) {
                                    if (second_parameter.equals("OK")) {
                                        String uuid = resp.get(3);
                                        ((SearchActivity) getMyActivity()).searchOK(uuid);
                                    } else {
                                        ((SearchActivity) getMyActivity()).searchERROR(second_parameter, third_parameter);
                                    }
                                }
                            }

                            // Both commands share one 12-field layout, indices 0 to 11, and all
                            // fields are read before any screen check. The current screen and the
                            // state in field 4 then decide between updating a trip view, reporting
                            // an assignment, or opening a screen.
                            if (comando.equals("RTA=PO") || comando.equals("RTA=AT")) {

                                String uuid = resp.get(1);
                                String latitud = resp.get(2);
                                String longitud = resp.get(3);
                                String estadoServicio = resp.get(4);
                                String idMovil = resp.get(5);
                                String modeloMovil = resp.get(6);
                                String patenteMovil = resp.get(7);
                                String colorMovil = resp.get(8);
                                String nombreChofer = resp.get(9);
                                String fotoChoferUrl = resp.get(10);
                                String texto = resp.get(11);

                                if (getMyActivity() instanceof MapTripActivity) {

                                    Log.d("getMyActivity()", "MapTrip");
                                    Log.d("estadoViaje", estadoServicio);

                                    // On the trip screen, a PEN state rebuilds a search request
                                    // from the last stored origin and hands it to redespacho; any
                                    // other state updates the trip view with parsed coordinates.
                                    if (estadoServicio.equals("PEN")) {
                                        Intent searchIntent = new Intent(getMyContext(), SearchActivity.class);
                                        searchIntent.putExtra("UUID", uuid);
                                        searchIntent.putExtra("origenLocalidad", Config.readConfigString(getMyContext(), "lastLocalidad"));
                                        searchIntent.putExtra("origenCalle", Config.readConfigString(getMyContext(), "lastDireccion"));
                                        searchIntent.putExtra("origenNumero", Config.readConfigString(getMyContext(), "lastNumero"));
                                        searchIntent.putExtra("origenReferencia", Config.readConfigString(getMyContext(), "lastReferencia"));

                                        float lastLat = Config.readConfigFloat(getMyContext(), "lastLat");
                                        float lastLon = Config.readConfigFloat(getMyContext(), "lastLon");

                                        searchIntent.putExtra("latitudArribo", Double.valueOf(lastLat));
                                        searchIntent.putExtra("longitudArribo", Double.valueOf(lastLon));
                                        searchIntent.putExtra("searchSkipMqtt", true);

                                        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Log.d("LASTLAT", "lastLat" + lastLat + " lastLon" + lastLon);
                                        //CONDICION PARA QUE VUELVA
                                        if ( (lastLat != 0) && (lastLon != 0)) {
                                            Log.d("BUSCAR", "VUELVE");
                                            // Zeroing the stored coordinates makes this fire once.
                                            // For example, lastLat -34.6 and lastLon -58.4 trigger
                                            // redespacho, and a later PEN reads 0 and does nothing
                                            // until new coordinates are written. A coordinate of
                                            // exactly 0 also blocks it.
                                            Config.writeConfigFloat(getMyContext(), "lastLat", 0);
                                            Config.writeConfigFloat(getMyContext(), "lastLon", 0);

                                            ((MapTripActivity) getMyActivity()).redespacho(searchIntent);
                                        }

                                    } else {
                                        ((MapTripActivity) getMyActivity()).updateTaxiData(uuid, Double.parseDouble(latitud), Double.parseDouble(longitud), estadoServicio, idMovil, modeloMovil, patenteMovil, colorMovil, nombreChofer, fotoChoferUrl, texto);
                                    }

                                } else if (getMyActivity() instanceof SearchActivity) {

                                    // Empty and PEN states are ignored on the search screen. Any
                                    // other state goes to searchASSIGN, so latitude and longitude
                                    // must be numeric or parseDouble throws.
                                    if ((estadoServicio.isEmpty() == false) && (estadoServicio.equals("PEN") == false)) {
                                        ((SearchActivity) getMyActivity()).searchASSIGN(uuid, Double.parseDouble(latitud), Double.parseDouble(longitud), estadoServicio, idMovil, modeloMovil, patenteMovil, colorMovil, nombreChofer, fotoChoferUrl, texto);
                                    }

                                } else if (getMyActivity() instanceof MapActivity) {

                                    MapActivity mapActivity = (MapActivity) getMyActivity();
                                    // The map screen acts only while lastScreen is NONE. The
                                    // return leaves the whole listener for this message, which
                                    // skips nothing else, because every later branch tests a
                                    // different command.
                                    if (mapActivity.lastScreen != MapActivity.LastScreen.NONE) {
                                        return;
                                    }

                                    if ((estadoServicio.isEmpty() == false)) {
                                        // PEN reopens the search screen with CLEAR_TOP, so an
                                        // existing search instance in the task is brought forward
                                        // and the activities above it are cleared. Unlike the
                                        // trip-screen path, the stored coordinates are not zeroed
                                        // here.
                                        if (estadoServicio.equals("PEN")) {
                                            Intent searchIntent = new Intent(getMyContext(), SearchActivity.class);
                                            searchIntent.putExtra("UUID", uuid);
                                            searchIntent.putExtra("origenLocalidad", Config.readConfigString(getMyContext(), "lastLocalidad"));
                                            searchIntent.putExtra("origenCalle", Config.readConfigString(getMyContext(), "lastDireccion"));
                                            searchIntent.putExtra("origenNumero", Config.readConfigString(getMyContext(), "lastNumero"));
                                            searchIntent.putExtra("origenReferencia", Config.readConfigString(getMyContext(), "lastReferencia"));

                                            float lastLat = Config.readConfigFloat(getMyContext(), "lastLat");
                                            float lastLon = Config.readConfigFloat(getMyContext(), "lastLon");

                                            searchIntent.putExtra("latitudArribo", Double.valueOf(lastLat));
                                            searchIntent.putExtra("longitudArribo", Double.valueOf(lastLon));
                                            searchIntent.putExtra("searchSkipMqtt", true);

                                            searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                                            //CONDICION PARA QUE VUELVA
                                            if ((lastLat != 0) && (lastLon != 0)) {
                                                getMyContext().startActivity(searchIntent);
                                            }

                                        } else if (estadoServicio.equals("ASG") || estadoServicio.equals("PUE") || estadoServicio.equals("INI")) {

                                            // States ASG, PUE and INI open the trip screen. Extras
                                            // that the reply lacks are filled with placeholders
                                            // such as "0" or an empty string; the vehicle id,
                                            // plate, model, color, driver name and photo come from
                                            // fields 5 to 10, and the position from fields 2 and
                                            // 3.
                                            if (mapActivity.lastScreen != MapActivity.LastScreen.BOARD) {

                                                Intent mapTripIntent = new Intent(getMyContext(), MapTripActivity.class);
                                                mapTripIntent.putExtra("UUID", uuid);
                                                mapTripIntent.putExtra("origenCalle", Config.readConfigString(getMyContext(), "lastDireccion"));
                                                mapTripIntent.putExtra("origenNumero", Config.readConfigString(getMyContext(), "lastNumero"));
                                                mapTripIntent.putExtra("origenReferencia", Config.readConfigString(getMyContext(), "lastReferencia"));
                                                mapTripIntent.putExtra("destinoReferencia", "");
                                                mapTripIntent.putExtra("incentivo", "");

                                                float lastLat = Config.readConfigFloat(getMyContext(), "lastLat");
                                                float lastLon = Config.readConfigFloat(getMyContext(), "lastLon");

                                                mapTripIntent.putExtra("latitudArribo", Double.valueOf(lastLat));
                                                mapTripIntent.putExtra("longitudArribo", Double.valueOf(lastLon));
                                                mapTripIntent.putExtra("taxiId", idMovil);
                                                mapTripIntent.putExtra("taxiNumero", "0");
                                                mapTripIntent.putExtra("taxiMatricula", patenteMovil);
                                                mapTripIntent.putExtra("taxiMarca","");
                                                mapTripIntent.putExtra("taxiModelo", modeloMovil);
                                                mapTripIntent.putExtra("taxiAnio", "0");
                                                mapTripIntent.putExtra("taxiChoferNombre", nombreChofer);
                                                mapTripIntent.putExtra("taxiChoferTelefono", "");
                                                mapTripIntent.putExtra("taxiChoferUriFoto", fotoChoferUrl);
                                                // parseDouble runs while the intent is being built,
                                                // before the coordinate check, so a non-numeric
                                                // position throws even when the screen would not be
                                                // started.
                                                mapTripIntent.putExtra("taxiLatitud", Double.parseDouble(latitud));
                                                mapTripIntent.putExtra("taxiLongitud", Double.parseDouble(longitud));
                                                mapTripIntent.putExtra("tiempoEstimado", "");
                                                mapTripIntent.putExtra("empresa", "");
                                                mapTripIntent.putExtra("color", colorMovil);
                                                mapTripIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                                                //CONDICION PARA QUE VUELVA
                                                if ( (lastLat != 0) && (lastLon != 0)) {
                                                    // The screen is started only when both stored
                                                    // coordinates are non-zero, the same rule as on the
                                                    // search path.
                                                    getMyContext().startActivity(mapTripIntent);
                                                }

                                            }
                                        }
                                    }

                                }
                            }

                            // Acts only when field 2 equals OK, passing field 1 to cancelOK on
                            // whichever of the two screens is current; other values are ignored.
                            if (comando.equals("RTA=CP")) {
                                String status = resp.get(1);
                                String correlationID = resp.get(2);

                                if (correlationID.equals("OK")) {
                                    //cancela un pedido. El de mapa
                                    if (getMyActivity() instanceof MapTripActivity) {
                                        ((MapTripActivity) getMyActivity()).cancelOK(status);
                                    }

                                    //aca es en la pantalla de search
                                    if (getMyActivity() instanceof SearchActivity) {
                                        ((SearchActivity) getMyActivity()).cancelOK(status);
                                    }
                                }
                            }

                            // Field 2 decides success. Field 3 is read only for a failure, so an
                            // OK reply needs three fields and an error reply needs four.
                            if (comando.equals("RTA=RC")) {
                                String texto = resp.get(1);
                                String status = resp.get(2);
                                if (getMyActivity() instanceof BoardActivity) {
                                    if (status.equals("OK")) {
                                        ((BoardActivity) getMyActivity()).rankingOK();
                                    } else {
                                        String error = resp.get(3);
                                        ((BoardActivity) getMyActivity()).rankingERROR(error);
                                    }
                                }
                            }

                            // The screen check is part of the condition, so a list reply that
                            // arrives on another screen is not parsed at all.
                            if (comando.equals("RTA=FVL") && getMyActivity() instanceof FavoriteActivity) {

                                String status = resp.get(1);
                                String errorMessage = resp.get(2);

                                ArrayList<String> listaFavoritos = new ArrayList<String>();

                                // Only OK replies reach the screen; for other statuses
                                // cargarListaFavoritos is not called.
                                if (status.equals("OK")) {
                                    //Parseo la lista de favoritos
                                    String input = message.toString();
                                    // The bracket check only gates parsing; the brace search then
                                    // scans the whole message, not just the bracketed part. Lazy
                                    // matching ends each item at its first closing brace: text
                                    // containing [{a|1},{b|2}] yields a|1 and b|2, while a nested
                                    // brace would cut an item short. With no brackets, an empty
                                    // list is passed on.
                                    Pattern pattern = Pattern.compile("\\[(.*?)\\]");
                                    Matcher matcher = pattern.matcher(input);
                                    if (matcher.find()) {//Chequeamos si hay un match, o sea que existe [ y ]

                                        //Ahora leo cada uno de los favoritos dentro de los {}
                                        //Y lo cargo en una lista de string para enviar a la activity de FAVORITOS
                                        pattern = Pattern.compile("\\{(.*?)\\}");
                                        matcher = pattern.matcher(input);
                                        while (matcher.find()) {//Chequeamos si hay algún favorito
                                            String favorito = matcher.group(1);
                                            listaFavoritos.add(favorito);
                                        }
                                    }

                                    ((FavoriteActivity) getMyActivity()).cargarListaFavoritos(listaFavoritos);
                                }

                            }

                            if (comando.equals("RTA=FVA")) {
                            }

                            if (comando.equals("RTA=FVB")) {
                            }

                            // Parsed the same way as the favorites list, including passing an
                            // empty list when no brackets are found. The screen check in the
                            // condition skips parsing on other screens.
                            if (comando.equals("RTA=HTL") && getMyActivity() instanceof HistoryActivity) {

                                String status = resp.get(1);
                                String errorMessage = resp.get(2);

                                ArrayList<String> listaHistorial = new ArrayList<String>();
                                if (status.equals("OK")) {

                                    //Parseo la lista de [{favorito},{favorito}]
                                    String input = message.toString();
                                    Pattern pattern = Pattern.compile("\\[(.*?)\\]");
                                    Matcher matcher = pattern.matcher(input);
                                    if (matcher.find()) {//Chequeamos si hay un match, o sea que existe [

                                        //Ahora leo cada uno de los favoritos dentro de los {}
                                        //Y lo cargo en una lista de string para enviar a la activity de HISTORIAL
                                        pattern = Pattern.compile("\\{(.*?)\\}");
                                        matcher = pattern.matcher(input);
                                        while (matcher.find()) {//Chequeamos si hay algún favorito
                                            String favorito = matcher.group(1);
                                            listaHistorial.add(favorito);
                                        }
                                    }

                                    ((HistoryActivity) getMyActivity()).cargarListaHistorial(listaHistorial);
                                }
                            }

                            // Starts MessageActivity whatever screen is current, with field 1 as
                            // the origin and field 2 as the text. NEW_TASK allows the start from a
                            // non-activity context.
                            if (comando.equals("RTA=MS")) {
                                String id_movil = resp.get(1);
                                String mensaje = resp.get(2);

                                Intent jumpIntent = new Intent(getMyContext(), MessageActivity.class);
                                jumpIntent.setAction(Intent.ACTION_MAIN);
                                jumpIntent.putExtra("origen", id_movil);
                                jumpIntent.putExtra("mensaje", mensaje);
                                jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getMyContext().startActivity(jumpIntent);

                            }

                            if (comando.equals("RTA=MT")) {
                                String mensaje = resp.get(1);
                                // The toast is posted through runOnUiThread, so it runs on the
                                // activity's main thread. mensaje is captured by the Runnable, so
                                // it must stay effectively final.
                                getMyActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getMyContext(), mensaje, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            //Respuesta del mensaje del chofer
                            if (comando.equals("RTA=MP")) {
                                // When field 1 is OK a fixed confirmation is shown; any other
                                // value shows field 2, so error replies need three fields.
                                String status = resp.get(1);
                                String errorMessage = resp.get(2);

                                if (status.equals("OK")) {
                                    Toast.makeText(getMyContext(), "Mensaje enviado correctamente", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getMyContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                }

                            }
                        } else if (topic.contains("/all")) { //Mensaje RTA a todos

                        }
                    }
                });
            }
        } catch (MqttException ex) {
            // Catches only MqttException from subscribe. Topics after the failing one stay
            // unsubscribed until the next connect or reconnect calls this again.
            if (debugToasting) {
                Toast.makeText(getMyContext(), "MQTT subscribe exception: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            System.err.println("Exception whilst subscribing");
            ex.printStackTrace();
        }
    }

    public Context getMyContext() {
        return myContext;
    }

    public void setMyContext(Context _myContext) {
        this.myContext = _myContext;
    }

    public Activity getMyActivity() {
        return myActivity;
    }

    /**
     * Replies arriving after this call are dispatched by the new activity's type. connectComplete
     * also reads it on the first connect to decide whether to send CO=PO.
     */
    public void setMyActivity(Activity _myActivity) {
        this.myActivity = _myActivity;
    }

}
