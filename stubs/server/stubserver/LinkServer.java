/*
 * Stand-in for the co-host link server that the link kit (com.dravilix.yflinkkit) talks to and
 * that can't be had here. HTTP signalling (signal.example:8300): GET /getuid?uid_pre=P hands out
 * a new uid, GET /query?trtmp=S tells the state of the host publishing S. TCP relay
 * (linkserver.example:8301): frames of one type byte and a writeUTF JSON string. Type 1 registers
 * a host and opens its room, types 3 and 4 go to the user named by tuid, type 5 is a heartbeat,
 * type 6 closes the sender's room. Both listen on loopback only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LinkServer implements Closeable {
    /** Seconds between heartbeats, handed to hosts and viewers as "hb". */
    static final int HEART_BEAT = 5;

    private final HttpServer http;
    private final ServerSocket tcp;
    private final Map<String, Conn> users = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private final AtomicInteger heartbeats = new AtomicInteger();

    /** A host's room, keyed by the host's stream; members maps a viewer's uid to its stream. */
    private static final class Room {
        String uid;
        String stream;
        String gid;
        Conn conn;
        boolean open;
        final Map<String, String> members = new ConcurrentHashMap<>();
    }

    private static final class Conn {
        final Socket socket;
        final DataOutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(int type, String json) throws IOException {
            out.writeByte(type);
            out.writeUTF(json);
            out.flush();
        }
    }

    public LinkServer(int httpPort, int tcpPort) throws IOException {
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
        http = Http.serve(httpPort, "/", this::handleHttp);
        Thread accept = new Thread(this::acceptLoop, "LinkServer:accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Heartbeat frames received so far, from any connection. */
    public int heartbeats() {
        return heartbeats.get();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        tcp.close();
        for (Conn c : conns) {
            c.socket.close();
        }
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.query(exchange);
        String stream = query.get("trtmp");
        int status = 200;
        String body = "";
        try {
            if (path.equals("/getuid") && query.containsKey("uid_pre")) {
                body = new JSONObject().put("uid", query.get("uid_pre") + "_" + lastId.incrementAndGet()).toString();
            } else if (path.equals("/query") && stream != null && rooms.containsKey(stream)) {
                body = describe(rooms.get(stream));
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
        }
        Http.reply(exchange, status, body);
    }

    private String describe(Room room) throws Exception {
        JSONArray members = new JSONArray();
        for (String stream : room.members.values()) {
            members.put(new JSONObject().put("rtmp", stream));
        }
        return new JSONObject()
                .put("is_open", room.open ? 1 : 0)
                .put("ip", tcp.getInetAddress().getHostAddress())
                .put("port", tcp.getLocalPort())
                .put("suid", room.uid)
                .put("srtmp", room.stream)
                .put("gid", room.gid)
                .put("ack", 1)
                .put("hb", HEART_BEAT)
                .put("members", members)
                .toString();
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Conn conn = new Conn(tcp.accept());
                conns.add(conn);
                Thread t = new Thread(() -> serve(conn), "LinkServer:conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed: the loop ends
            }
        }
    }

    /** Reads frames until the connection ends. */
    private void serve(Conn conn) {
        try (DataInputStream in = new DataInputStream(conn.socket.getInputStream())) {
            while (true) {
                int type = in.readByte();
                String json = in.readUTF();
                if (type == 5) {
                    heartbeats.incrementAndGet();
                    continue;
                }
                JSONObject msg = new JSONObject(json);
                String suid = msg.optString("suid", null);
                if (suid != null) {
                    users.put(suid, conn);
                }
                switch (type) {
                    case 1:
                        register(conn, suid, msg.getString("srtmp"));
                        break;
                    case 3:
                    case 4:
                        if (type == 4) {
                            track(conn, msg);
                        }
                        Conn target = users.get(msg.optString("tuid"));
                        if (target != null) {
                            target.send(type, json);
                        }
                        break;
                    case 6:
                        for (Room room : rooms.values()) {
                            if (room.conn == conn) {
                                room.open = false;
                                room.members.clear();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // the peer went away, or the frame was not JSON: drop the connection
        } finally {
            conns.remove(conn);
            users.values().removeIf(c -> c == conn);
            try {
                conn.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void register(Conn conn, String uid, String stream) throws Exception {
        Room room = rooms.computeIfAbsent(stream, s -> new Room());
        if (room.gid == null) {
            room.gid = "g" + lastId.incrementAndGet();
        }
        room.uid = uid;
        room.stream = stream;
        room.conn = conn;
        room.open = true;
        conn.send(1, new JSONObject().put("ack", 1).put("gid", room.gid).put("hb", HEART_BEAT).toString());
    }

    /** A viewer's stream joins its room's members; a stop from either side takes it out. */
    private void track(Conn conn, JSONObject msg) {
        for (Room room : rooms.values()) {
            if (!room.gid.equals(msg.optString("gid"))) {
                continue;
            }
            if (msg.has("stop")) {
                room.members.remove(msg.optString("suid"));
                room.members.remove(msg.optString("tuid"));
            } else if (room.conn != conn && msg.has("srtmp")) {
                room.members.put(msg.optString("suid"), msg.optString("srtmp"));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8300;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8301;
        new LinkServer(httpPort, tcpPort);
        System.out.println("link server: HTTP on 127.0.0.1:" + httpPort + ", TCP on 127.0.0.1:" + tcpPort);
    }
}
