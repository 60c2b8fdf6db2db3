/*
 * Stand-in for the app's ICE credential server, its own back end, which can't be had here. On the JDK's
 * HTTP server it answers POST /iceserver/secret with {"clientKey": ...} the way TurnServer reads it:
 * time-limited TURN credentials, username "<expiryTime>:<clientKey>", credential
 * Base64(HMAC-SHA1(secret, username)), expiryTime in seconds since the epoch. No or an empty clientKey
 * gets 400. Run it with system properties: ice.port (0 picks a free one), ice.secret, ice.urls (comma
 * separated) and ice.ttl (seconds, 86400 by default); it listens on loopback only.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IceCredentialServer {

    private final HttpServer server;
    private final String secret;
    private final String[] urls;
    private final long ttlSeconds;

    public IceCredentialServer(int port, String secret, String[] urls, long ttlSeconds) throws IOException {
        this.secret = secret;
        this.urls = urls;
        this.ttlSeconds = ttlSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/iceserver/secret", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String clientKey = null;
        try {
            JsonObject body = new Gson().fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            JsonElement key = body == null ? null : body.get("clientKey");
            clientKey = key == null || key.isJsonNull() ? null : key.getAsString();
        } catch (RuntimeException e) {
            // not a JSON object with a string clientKey: answered as a missing key
        }
        JsonObject answer = new JsonObject();
        int status = 200;
        if (clientKey == null || clientKey.isEmpty()) {
            status = 400;
            answer.addProperty("error", "clientKey is required");
        } else {
            long expiryTime = System.currentTimeMillis() / 1000 + ttlSeconds;
            String username = expiryTime + ":" + clientKey;
            String credential = sign(username);
            JsonArray iceServers = new JsonArray();
            for (String url : urls) {
                JsonObject iceServer = new JsonObject();
                iceServer.addProperty("url", url);
                iceServer.addProperty("username", username);
                iceServer.addProperty("credential", credential);
                iceServers.add(iceServer);
            }
            answer.add("iceServers", iceServers);
            answer.addProperty("expiryTime", expiryTime);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private String sign(String username) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        IceCredentialServer server = new IceCredentialServer(Integer.getInteger("ice.port", 0),
                System.getProperty("ice.secret"), System.getProperty("ice.urls").split(","),
                Long.getLong("ice.ttl", 86400));
        System.out.println("ICE credential stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
