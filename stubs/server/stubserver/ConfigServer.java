/*
 * Stand-in for the encoder config server that ConfigQuery asks (cfg.push.example:8500) and that
 * can't be had here. GET /query?stream=S&client=C&id=D&timestamp=T answers from a settings file
 * per stream: DIR/NAME.json, NAME being the last path segment of S, holds the JSON "body"
 * (code, udp, httpdns, code_rate, frame_rate, apply, adaptive_bitrate). The answer is result 1
 * with that body and the file's timestamp, 304 when T equals that timestamp, 2 when the stream has
 * no file. Listens on loopback only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class ConfigServer implements Closeable {
    /** Seconds until the client should ask again, handed out as "next_tm". */
    static final int NEXT_TIME = 30;

    private final HttpServer http;
    private final File dir;

    public ConfigServer(int port, File dir) throws IOException {
        this.dir = dir;
        http = Http.serve(port, "/query", this::handle);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        String stream = query.getOrDefault("stream", "");
        File file = new File(dir, stream.substring(stream.lastIndexOf('/') + 1) + ".json");
        JSONObject answer = new JSONObject();
        try {
            answer.put("next_tm", NEXT_TIME);
            if (stream.isEmpty() || !file.isFile()) {
                answer.put("result", 2).put("timestamp", 0);
            } else {
                long timestamp = file.lastModified();
                answer.put("timestamp", timestamp);
                if (String.valueOf(timestamp).equals(query.get("timestamp"))) {
                    answer.put("result", 304);
                } else {
                    String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    answer.put("result", 1).put("body", new JSONObject(body));
                }
            }
        } catch (Exception e) {
            Http.reply(exchange, 500, "");
            return;
        }
        Http.reply(exchange, 200, answer.toString());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8500;
        File dir = new File(args.length > 1 ? args[1] : ".");
        new ConfigServer(port, dir);
        System.out.println("config server: HTTP on 127.0.0.1:" + port + ", settings in " + dir.getAbsolutePath());
    }
}
