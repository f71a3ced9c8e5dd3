// Stand-in for the brewing web service (https://brewing-service.example/api), a server that
// can't be reached from here: it runs on this machine while a test needs it.
package se.jalnobex.espressolog.android.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The brewing web service: takes the uploads that the app posts (a multipart form with one field,
 * "payload", whose first "|"-separated value is the user id), keeps them, and answers
 * <ul>
 * <li>{@code GET /api?op=info&id=<user id>} with
 *     "user id;uploads kept;logs;coffees;machines;account type",</li>
 * <li>{@code POST /api?op=upload&d=<type>} with "user id;account type;uuid of the kept upload".</li>
 * </ul>
 * A user whom the service has not met has account type 0 (Basic). {@link #start()} starts it;
 * close() stops it.
 */
public class BrewingServiceServer implements AutoCloseable {

    /** An upload that the service keeps. */
    public static final class Upload {
        public final String userId;
        public final int type;
        public final String payload;
        public final String uuid;

        Upload(String userId, int type, String payload, String uuid) {
            this.userId = userId;
            this.type = type;
            this.payload = payload;
            this.uuid = uuid;
        }
    }

    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Upload> mUploads = Collections.synchronizedList(new ArrayList<Upload>());
    private final Map<String, Integer> mAccountTypes = Collections.synchronizedMap(new HashMap<String, Integer>());
    private HttpsServer mServer;

    private BrewingServiceServer() {
    }

    /** Starts the server on this machine. */
    public static BrewingServiceServer start() throws IOException {
        BrewingServiceServer server = new BrewingServiceServer();
        server.mServer = StandinHttps.create("brewing-service.example");
        server.mServer.createContext("/api", server::handle);
        server.mServer.start();
        return server;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /** Sets the account type that the service gives a user. */
    public void setAccountType(String userId, int accountType) {
        mAccountTypes.put(userId, accountType);
    }

    /** The requests that reached the service, as "METHOD /path?query". */
    public List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    public List<Upload> getUploads() {
        return new ArrayList<>(mUploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (RuntimeException e) {
            StandinHttps.reply(exchange, 500, e.toString());
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> query = StandinHttps.parseQuery(exchange.getRequestURI().getRawQuery());
        String op = query.get("op");

        if ("info".equals(op) && query.get("id") != null) {
            String userId = query.get("id");
            int[] counts = new int[3];
            int kept = 0;
            for (Upload upload : getUploads()) {
                if (upload.userId.equals(userId)) {
                    kept++;
                    counts[upload.type]++;
                }
            }
            StandinHttps.reply(exchange, 200, userId + ";" + kept + ";" + counts[0] + ";" + counts[1]
                    + ";" + counts[2] + ";" + accountType(userId));
        } else if ("upload".equals(op) && "POST".equals(exchange.getRequestMethod()) && query.get("d") != null) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(StandinHttps.requestBody(exchange), StandardCharsets.UTF_8);
            String payload = formField(body, contentType, "payload");
            if (payload == null) {
                StandinHttps.reply(exchange, 400, "no payload");
                return;
            }
            String userId = payload.split("[|;]", 2)[0];
            Upload upload = new Upload(userId, Integer.parseInt(query.get("d")), payload,
                    UUID.randomUUID().toString());
            mUploads.add(upload);
            StandinHttps.reply(exchange, 200, userId + ";" + accountType(userId) + ";" + upload.uuid);
        } else {
            StandinHttps.reply(exchange, 400, "unknown request");
        }
    }

    private int accountType(String userId) {
        Integer type = mAccountTypes.get(userId);
        return type == null ? 0 : type;
    }

    /** The value of a field of a multipart/form-data body, or null. */
    private static String formField(String body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            if (headers.contains("name=\"" + name + "\"")) {
                String value = part.substring(headersEnd + 4);
                return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            }
        }
        return null;
    }
}
