// Stand-in for the dispatch server (a server that commands the taxis, which can't be had here). It runs an MQTT
// broker (moquette) on loopback and answers each CO= command of the app from what it keeps in memory: users with
// their verification codes, favourites and trips. A trip moves one state on each CO=PO (PEN, ASG, PUE, INI, FIN)
// while its taxi nears the pickup point. Tests and the start run it in-process; main runs it alone.
package dispatch;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DispatchServer {

    public static class User {
        public String id, email, password, name, lastName, phone, code;
        public boolean verified;
    }

    public static class Favourite {
        public String id, name, street, number, reference;
        public double lat, lng;
    }

    public static class Trip {
        public String id, email, street, number, reference, date, comment = "";
        public double lat, lng, taxiLat, taxiLng;
        public int state;
        public int stars;
    }

    static final String[] STATES = {"PEN", "ASG", "PUE", "INI", "FIN", "CAN"};
    static final int FIN = 4, CAN = 5;
    static final String[] STATE_TEXTS = {"Buscando un taxi", "Taxi 27 en camino", "Tu taxi está en la puerta",
            "Viaje en curso", "Viaje finalizado", "Viaje cancelado"};
    // The taxi assigned to every trip, and how far from the pickup it starts (metres north and east)
    static final String TAXI_ID = "27", TAXI_MODEL = "Toyota Corolla", TAXI_PLATE = "STX 1234", TAXI_COLOUR = "Blanco",
            DRIVER = "Juan Rodríguez";
    static final double TAXI_NORTH = 900, TAXI_EAST = 600;
    // Fare: start plus a rate per km; a discount code takes 10 % off
    static final double FARE_START = 40, FARE_PER_KM = 30, SPEED_KMH = 25;

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, List<Favourite>> favourites = new ConcurrentHashMap<>();
    public final Map<String, Trip> trips = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Trip> finished = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Map<String, Integer>> subscriptions = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();
    private final Server broker = new Server();
    private int nextId = 100;

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 1883);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    public void start(int port) throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "dispatch";
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                String topic = msg.getTopicName();
                String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
                if (topic.contains("/servidor/")) {
                    worker.execute(() -> handle(topic, payload));
                }
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscriptions.computeIfAbsent(msg.getClientID(), c -> new ConcurrentHashMap<>())
                        .merge(msg.getTopicFilter(), 1, Integer::sum);
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage msg) {
                subscriptions.remove(msg.getClientID());
            }

            @Override
            public void onConnectionLost(InterceptConnectionLostMessage msg) {
                subscriptions.remove(msg.getClientID());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        }));
        System.out.println("[dispatch] broker MQTT en 127.0.0.1:" + port);
    }

    public void stop() {
        worker.shutdownNow();
        broker.stopServer();
    }

    /**
     * Whether a device listens for its answers: the app subscribes to its topic twice, the second time with
     * the listener that handles the answers.
     */
    public boolean isSubscribed(String imei) {
        for (Map<String, Integer> topics : subscriptions.values()) {
            for (Map.Entry<String, Integer> e : topics.entrySet()) {
                if (e.getKey().endsWith("/" + imei) && e.getValue() >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sends the fields, joined with '|', to one device; as the real server would, it waits for the device to listen. */
    public void publish(String appId, String imei, String... fields) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!isSubscribed(imei) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        byte[] payload = String.join("|", fields).getBytes(StandardCharsets.UTF_8);
        broker.internalPublish(MqttMessageBuilders.publish().topicName(appId + "/" + imei).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.wrappedBuffer(payload)).build(), "dispatch");
    }

    /** One command from a device, on topic appId/servidor/IMEI. */
    public synchronized void handle(String topic, String payload) {
        String appId = topic.substring(0, topic.indexOf('/'));
        String imei = topic.substring(topic.lastIndexOf('/') + 1);
        String[] f = payload.split("\\|", -1);
        String[] reply;
        try {
            reply = answer(f);
        } catch (RuntimeException e) {
            System.out.println("[dispatch] no se entiende: " + f[0] + " (" + e + ")");
            return;
        }
        if (reply != null) {
            publish(appId, imei, reply);
        }
    }

    private User auth(String email, String password) {
        User u = users.get(email);
        return u != null && u.password.equals(password) ? u : null;
    }

    private String[] answer(String[] f) {
        switch (f[0]) {
            case "CO=LI": {
                User u = users.get(f[2]);
                if (u == null) {
                    return new String[]{"RTA=LI", "ERROR", "Usuario desconocido"};
                }
                if (!u.password.equals(f[3])) {
                    return new String[]{"RTA=LI", "ERROR", "Contraseña incorrecta"};
                }
                return new String[]{"RTA=LI", "OK", u.id};
            }
            case "CO=RCO":
                if (!users.containsKey(f[2])) {
                    return new String[]{"RTA=RCO", "ERROR", "Correo desconocido"};
                }
                System.out.println("[dispatch] correo a " + f[2] + ": recuperación de contraseña");
                return new String[]{"RTA=RCO", "OK", "Contraseña enviada"};
            case "CO=RP": {
                if (users.containsKey(f[2])) {
                    return new String[]{"RTA=RP", "ERROR", "El correo ya está registrado", ""};
                }
                User u = new User();
                u.id = String.valueOf(nextId++);
                u.email = f[2];
                u.password = f[3];
                u.name = f[4];
                u.lastName = f[5];
                u.phone = f[6];
                u.code = String.format("%04d", random.nextInt(10000));
                users.put(u.email, u);
                System.out.println("[dispatch] SMS a " + u.phone + ": tu código es " + u.code);
                return new String[]{"RTA=RP", "OK", "", u.id};
            }
            case "CO=VC": {
                User u = auth(f[2], f[3]);
                if (u == null || !u.code.equals(f[5])) {
                    return new String[]{"RTA=VC", "ERROR"};
                }
                u.verified = true;
                return new String[]{"RTA=VC", "OK"};
            }
            case "CO=CI":
                return estimate(f);
            case "CO=PV": {
                if (!users.containsKey(f[2])) {
                    return new String[]{"RTA=PV", "ERROR", "Usuario desconocido", ""};
                }
                Trip t = new Trip();
                t.id = java.util.UUID.randomUUID().toString();
                t.email = f[2];
                t.street = f[3];
                t.number = f[4];
                t.reference = f[5];
                t.lat = Double.parseDouble(f[8]);
                t.lng = Double.parseDouble(f[9]);
                t.date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
                double dLat = Math.toDegrees(TAXI_NORTH / 6378137);
                double dLng = Math.toDegrees(TAXI_EAST / (6378137 * Math.cos(Math.toRadians(t.lat))));
                t.taxiLat = t.lat + dLat;
                t.taxiLng = t.lng + dLng;
                trips.put(t.id, t);
                return new String[]{"RTA=PV", "OK", "", t.id};
            }
            case "CO=PO":
                return poll(f);
            case "CO=CP": {
                Trip t = trips.get(f[5]);
                if (t == null || auth(f[2], f[3]) == null || !t.email.equals(f[2]) || t.state == FIN) {
                    return new String[]{"RTA=CP", f[5], "ERROR"};
                }
                t.state = CAN;
                return new String[]{"RTA=CP", f[5], "OK"};
            }
            case "CO=RC": {
                Trip last = null;
                if (auth(f[2], f[3]) != null) {
                    for (Trip t : finished) {
                        if (t.email.equals(f[2])) {
                            last = t;
                        }
                    }
                }
                if (last == null) {
                    return new String[]{"RTA=RC", "", "ERROR", "No hay viaje para calificar"};
                }
                last.stars = Integer.parseInt(f[5]);
                last.comment = f[6];
                return new String[]{"RTA=RC", "Gracias por calificar", "OK", ""};
            }
            case "CO=FVA": {
                if (auth(f[2], f[3]) == null) {
                    return new String[]{"RTA=FVA", "ERROR"};
                }
                Favourite fav = new Favourite();
                fav.id = String.valueOf(nextId++);
                fav.street = f[5];
                fav.number = f[6];
                fav.reference = f[7];
                fav.name = f[8];
                fav.lat = Double.parseDouble(f[9]);
                fav.lng = Double.parseDouble(f[10]);
                favourites.computeIfAbsent(f[2], e -> Collections.synchronizedList(new ArrayList<>())).add(fav);
                return new String[]{"RTA=FVA", "OK"};
            }
            case "CO=FVL": {
                if (auth(f[2], f[3]) == null) {
                    return new String[]{"RTA=FVL", "ERROR", "Usuario no válido", "[]"};
                }
                List<String> items = new ArrayList<>();
                for (Favourite fav : favourites.getOrDefault(f[2], Collections.emptyList())) {
                    items.add("{" + String.join("|", fav.id, fav.name, fav.street, fav.number, fav.reference,
                            String.valueOf(fav.lat), String.valueOf(fav.lng)) + "}");
                }
                return new String[]{"RTA=FVL", "OK", "", "[" + String.join(",", items) + "]"};
            }
            case "CO=FVB": {
                List<Favourite> list = favourites.get(f[2]);
                if (auth(f[2], f[3]) == null || list == null || !list.removeIf(fav -> fav.id.equals(f[5]))) {
                    return new String[]{"RTA=FVB", "ERROR"};
                }
                return new String[]{"RTA=FVB", "OK"};
            }
            case "CO=HTL": {
                if (auth(f[2], f[3]) == null) {
                    return new String[]{"RTA=HTL", "ERROR", "Usuario no válido", "[]"};
                }
                List<String> items = new ArrayList<>();
                for (Trip t : finished) {
                    if (t.email.equals(f[2])) {
                        items.add("{" + String.join("|", t.date, String.valueOf(t.lat), String.valueOf(t.lng), DRIVER,
                                t.reference, TAXI_ID, t.street, t.number) + "}");
                    }
                }
                return new String[]{"RTA=HTL", "OK", "", "[" + String.join(",", items) + "]"};
            }
            default:
                System.out.println("[dispatch] comando desconocido: " + f[0]);
                return null;
        }
    }

    // RTA=CI|price|discounted price|km|minutes|text, from the straight distance between the two points
    private String[] estimate(String[] f) {
        if (auth(f[2], f[3]) == null) {
            return new String[]{"RTA=CI", "-2.0", "-2.0", "", "", "Usuario no válido"};
        }
        double km = distanceKm(Double.parseDouble(f[6]), Double.parseDouble(f[7]),
                Double.parseDouble(f[10]), Double.parseDouble(f[11]));
        long price = Math.round(FARE_START + FARE_PER_KM * km);
        long discounted = f[12].isEmpty() ? price : Math.round(price * 0.9);
        long minutes = Math.max(1, Math.round(km / SPEED_KMH * 60));
        return new String[]{"RTA=CI", String.valueOf(price), String.valueOf(discounted),
                String.format(java.util.Locale.ROOT, "%.1f", km), String.valueOf(minutes), "Estimación sin tránsito"};
    }

    // The trip's state as it stands, then one step further; the taxi reaches the pickup at PUE
    private String[] poll(String[] f) {
        Trip t = trips.get(f[5]);
        if (t == null || auth(f[2], f[3]) == null || !t.email.equals(f[2])) {
            return new String[]{"RTA=PO", f[5], "0", "0", "", "", "", "", "", "", "", "Viaje desconocido"};
        }
        int state = t.state;
        String[] reply;
        if (state == 0) {
            reply = new String[]{"RTA=PO", t.id, "0", "0", STATES[state], "", "", "", "", "", "", STATE_TEXTS[state]};
        } else {
            reply = new String[]{"RTA=PO", t.id, String.valueOf(t.taxiLat), String.valueOf(t.taxiLng), STATES[state],
                    TAXI_ID, TAXI_MODEL, TAXI_PLATE, TAXI_COLOUR, DRIVER, "", STATE_TEXTS[state]};
        }
        if (state < FIN) {
            t.state = state + 1;
            if (t.state >= 2) {
                t.taxiLat = t.lat;
                t.taxiLng = t.lng;
            }
            if (t.state == FIN) {
                finished.add(t);
            }
        }
        return reply;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
