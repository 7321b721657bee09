/*
 * Stand-in for the RTC room-auth server that MeetingSession.requestRoomInfo asks and that can't be
 * had here. GET /v1/rooms/ROOM/auth?user=U&token=T answers {"app_key": K, "token": R} when T is the
 * room's token, R being the user's RTC token for that room (an HMAC of room and user under this
 * server's secret); 401 for a wrong token, 404 for an unknown room, 400 without user or token.
 * The session asks rtc.example:8700 (stubs/hosts maps the name to loopback), so it
 * listens on 127.0.0.1:8700.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RoomAuthServer implements Closeable {
    public static final int PORT = 8700;

    private final HttpServer http;
    private final String appKey;
    private final byte[] secret = new byte[32];
    private final Map<String, String> roomTokens = new ConcurrentHashMap<>();

    public RoomAuthServer(int port, String appKey) throws IOException {
        this.appKey = appKey;
        new SecureRandom().nextBytes(secret);
        http = Http.serve(port, "/v1/rooms/", this::handle);
    }

    /** Opens room; joining it takes roomToken. */
    public void addRoom(String room, String roomToken) {
        roomTokens.put(room, roomToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // "", "v1", "rooms", ROOM, "auth"
            if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 5 || !"auth".equals(parts[4])) {
                Http.reply(exchange, 404, "{}");
                return;
            }
            Map<String, String> query = Http.query(exchange);
            String user = query.get("user");
            String token = query.get("token");
            String expected = roomTokens.get(parts[3]);
            if (user == null || user.isEmpty() || token == null) {
                Http.reply(exchange, 400, "{}");
            } else if (expected == null) {
                Http.reply(exchange, 404, "{}");
            } else if (!expected.equals(token)) {
                Http.reply(exchange, 401, "{}");
            } else {
                JSONObject body = new JSONObject();
                body.put("app_key", appKey);
                body.put("token", userToken(parts[3], user));
                Http.reply(exchange, 200, body.toString());
            }
        } catch (Exception e) {
            Http.reply(exchange, 500, "{}");
        }
    }

    private String userToken(String room, String user) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] sig = mac.doFinal((room + ":" + user).getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** Usage: RoomAuthServer APP_KEY ROOM=TOKEN...; serves on 127.0.0.1:8700 until stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: RoomAuthServer APP_KEY ROOM=TOKEN...");
            System.exit(2);
        }
        RoomAuthServer server = new RoomAuthServer(PORT, args[0]);
        for (int k = 1; k < args.length; k++) {
            int eq = args[k].indexOf('=');
            server.addRoom(args[k].substring(0, eq), args[k].substring(eq + 1));
        }
        System.out.println("room auth server on 127.0.0.1:" + PORT);
    }
}
