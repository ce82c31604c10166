/*
 * Runs HttpRequest against a local JDK HttpServer on a free loopback port. The /eco context
 * records the Authorization header, decrypts the token query parameter with Cryptovet and sends it
 * back as the JSON body, so the test sees every parameter the request carried. /roto always
 * answers 500. A successful call delivers the parsed JSON to onResponse, and the failing call with
 * zero retries delivers null.
 */
package com.galnotor.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnotor.pasajero.utils.Cryptovet;
import com.galnotor.pasajero.utils.HttpRequest;
import com.galnotor.pasajero.utils.WSRespuestaJson;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * Captures what onResponse receives; respondio is a separate flag so that a null reply still
     * ends the wait.
     */
    static class Pedido extends HttpRequest {
        WSRespuestaJson respuesta;
        boolean respondio;

        /**
         * Passes fixed credentials and the optional retry count on to HttpRequest.
         */
        Pedido(Integer... reintentos) {
            super("usuario", "clave", reintentos);
        }

        @Override
        public void onResponse(WSRespuestaJson out) {
            respuesta = out;
            respondio = true;
        }
    }

    @Test
    public void theParametersGoEncryptedInTheTokenAndTheJsonReplyComesBack() throws Exception {
        // The request and the server's decryption both use this static key, so it is set before
        // either runs.
        Cryptovet.setKey("0123456789abcdef");
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] authorization = new String[1];
        // a web service that answers with the parameters it decrypts
        server.createContext("/eco", exchange -> {
            authorization[0] = exchange.getRequestHeaders().getFirst("Authorization");
            // The query must consist of token= and its value alone; URL-decoding restores the
            // escaped encrypted text before it is decrypted.
            String token = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("token=".length()), "UTF-8");
            byte[] body;
            try {
                body = Cryptovet.decrypt(token).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
            } catch (Exception e) {
                body = new byte[0];
                // A token that fails to decrypt gets 400 and no body, which the -1 length
                // declares.
                exchange.sendResponseHeaders(400, -1);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/roto", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Pedido pedido = new Pedido();
            pedido.execute(base + "/eco", new JSONObject().put("viaje", "t1"));
            AppTest.await("the reply", () -> pedido.respondio);
            JSONObject json = pedido.respuesta.getJson();
            assertEquals("t1", json.getString("viaje"));
            // The test put in only viaje, so app, version and the 14-digit timestamp must have
            // been added by HttpRequest.
            assertEquals("VET", json.getString("app"));
            assertEquals("X", json.getString("version"));
            assertTrue(json.getString("timestamp").matches("\\d{14}"));
            // basic authentication: the scheme, then user:password in Base64
            assertTrue(authorization[0].startsWith("Basic "));
            assertTrue(new String(Base64.getDecoder().decode(authorization[0].substring(6))).contains(":"));

            // With 0 retries the 500 reply ends the request at once, and onResponse receives null.
            Pedido roto = new Pedido(0);
            roto.execute(base + "/roto", new JSONObject());
            AppTest.await("the failure", () -> roto.respondio);
            assertNull(roto.respuesta);
        } finally {
            server.stop(0);
        }
    }
}
