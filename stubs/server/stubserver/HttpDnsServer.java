/*
 * Stand-in for the HTTP DNS service that YfDns asks (dns.push.example:8600) and that can't be had
 * here. GET /d?dn=HOST answers HOST's addresses, separated by ';', from this machine's own
 * resolution (with -Djdk.net.hosts.file=stubs/hosts, from that file), and 404 for a name that
 * doesn't resolve. Listens on loopback only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class HttpDnsServer implements Closeable {
    private final HttpServer http;

    public HttpDnsServer(int port) throws IOException {
        http = Http.serve(port, "/d", this::handle);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String host = query != null && query.startsWith("dn=") ? query.substring(3) : "";
        StringBuilder answer = new StringBuilder();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                answer.append(answer.length() > 0 ? ";" : "").append(address.getHostAddress());
            }
        } catch (UnknownHostException e) {
            answer.setLength(0);
        }
        boolean found = !host.isEmpty() && answer.length() > 0;
        Http.reply(exchange, found ? 200 : 404, found ? answer.toString() : "");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8600;
        new HttpDnsServer(port);
        System.out.println("HTTP DNS server: HTTP on 127.0.0.1:" + port);
    }
}
