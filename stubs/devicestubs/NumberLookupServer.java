/*
 * Stand-in for the number-lookup web site that CallDetailsDialog asks for a number's place. A small
 * HTTP server on loopback (the JDK's com.sun.net.httpserver): it finds the number's place in the
 * table of number prefixes below and answers a page with a "Location:" line, or a page without one
 * when no prefix matches. The app's URL stays as it is; start() points the JVM's standard proxy
 * setting (http.proxyHost, http.proxyPort) at this server.
 */
package devicestubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class NumberLookupServer {
    /** Number prefixes (area codes of the North American plan) and their places. */
    static final String[][] PREFIXES = {
        { "212", "New York, NY" },
        { "312", "Chicago, IL" },
        { "415", "San Francisco, CA" },
        { "617", "Boston, MA" },
        { "713", "Houston, TX" },
    };

    private static HttpServer server;

    private NumberLookupServer() { }

    /** Starts the server once and points the JVM's HTTP proxy setting at it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", NumberLookupServer::answer);
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The place of the number's prefix, or null when no prefix in the table matches. */
    static String place(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        for (String[] prefix : PREFIXES) {
            if (digits.startsWith(prefix[0])) {
                return prefix[1];
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String number = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("_pho=")) {
                number = java.net.URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        String place = place(number);
        String page = "<html><body>\n<font>Number: " + number + "</font>\n"
                + (place == null ? "<font>No details for this number</font>\n"
                                 : "<font>Location: " + place + "</font>\n")
                + "</body></html>\n";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
