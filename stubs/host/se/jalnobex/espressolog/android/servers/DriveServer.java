// Stand-in for Google Drive (the Drive v3 REST API at https://www.googleapis.com), a server that
// can't be reached from here: it runs on this machine while a test needs it, and the app reaches
// it through the served Drive client.
package se.jalnobex.espressolog.android.servers;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Google Drive for the calls that the app makes, storing each account's files:
 * <ul>
 * <li>{@code GET /drive/v3/files?q=...} lists the account's files; q is terms
 *     {@code name='...'} and {@code mimeType='...'} joined by "and" (quotes and backslashes
 *     escaped by a backslash);</li>
 * <li>{@code POST /drive/v3/files} creates a file from its metadata (name, mimeType, parents);</li>
 * <li>{@code PATCH /upload/drive/v3/files/<id>?uploadType=resumable} starts an update of a file's
 *     metadata and content, whose content then comes with a {@code PUT} to the session's
 *     Location (a PATCH may come as a POST with X-HTTP-Method-Override);</li>
 * <li>{@code GET /download/drive/v3/files/<id>?alt=media} downloads the content.</li>
 * </ul>
 * Requests carry "Authorization: Bearer" and a token of the stand-in token service: "standin-"
 * and the Base64 of the account name, a space and the scopes granted, which must hold drive.file.
 * {@link #start()} starts it; close() stops it.
 */
public class DriveServer implements AutoCloseable {
    private static final String DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file";
    private static final Pattern QUERY_TERM = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");

    private static final class StoredFile {
        final String owner;
        final File metadata;
        byte[] content = new byte[0];

        StoredFile(String owner, File metadata) {
            this.owner = owner;
            this.metadata = metadata;
        }
    }

    private final JsonFactory mJson = JacksonFactory.getDefaultInstance();
    private final Map<String, StoredFile> mFiles = Collections.synchronizedMap(new LinkedHashMap<String, StoredFile>());
    // upload session id -> the metadata and the content type of the update that the session's
    // content completes
    private final Map<String, Object[]> mUploadSessions = Collections.synchronizedMap(new HashMap<String, Object[]>());
    private int mNextId = 1;
    private HttpsServer mServer;

    private DriveServer() {
    }

    /** Starts the server on this machine. */
    public static DriveServer start() throws IOException {
        DriveServer server = new DriveServer();
        server.mServer = StandinHttps.create("www.googleapis.com");
        server.mServer.createContext("/drive/v3/files", server::handle);
        server.mServer.createContext("/upload/drive/v3/files", server::handle);
        server.mServer.createContext("/download/drive/v3/files", server::handle);
        server.mServer.start();
        return server;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /** The names of an account's files and folders, in the order they were created. */
    public List<String> getFileNames(String account) {
        List<String> names = new ArrayList<>();
        for (StoredFile file : filesOf(account)) {
            names.add(file.metadata.getName());
        }
        return names;
    }

    /** The content of an account's file, or null when it has no file of that name. */
    public byte[] getContent(String account, String name) {
        for (StoredFile file : filesOf(account)) {
            if (file.metadata.getName().equals(name)) {
                return file.content;
            }
        }
        return null;
    }

    /** The name of the folder that holds an account's file, or null. */
    public String getFolderName(String account, String name) {
        for (StoredFile file : filesOf(account)) {
            if (file.metadata.getName().equals(name) && file.metadata.getParents() != null) {
                StoredFile parent = mFiles.get(file.metadata.getParents().get(0));
                return parent == null ? null : parent.metadata.getName();
            }
        }
        return null;
    }

    private List<StoredFile> filesOf(String account) {
        List<StoredFile> files = new ArrayList<>();
        synchronized (mFiles) {
            for (StoredFile file : mFiles.values()) {
                if (file.owner.equals(account)) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (RuntimeException e) {
            error(exchange, 500, e.toString());
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        boolean upload = path.startsWith("/upload/");
        boolean download = path.startsWith("/download/");
        String rest = path.substring(path.indexOf("/files") + "/files".length());
        String fileId = rest.length() > 1 ? rest.substring(1) : null;
        Map<String, String> query = StandinHttps.parseQuery(exchange.getRequestURI().getRawQuery());

        String account = account(exchange.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            error(exchange, 401, "Invalid Credentials");
            return;
        }
        StoredFile file = fileId == null ? null : mFiles.get(fileId);
        if (fileId != null && (file == null || !file.owner.equals(account))) {
            error(exchange, 404, "File not found: " + fileId);
            return;
        }

        if (!upload && !download && method.equals("GET") && file == null) {
            list(exchange, account, query.get("q"));
        } else if (download && method.equals("GET") && "media".equals(query.get("alt"))) {
            StandinHttps.reply(exchange, 200, file.metadata.getMimeType(), file.content);
        } else if (!upload && !download && method.equals("POST") && file == null) {
            File metadata = mJson.fromString(new String(StandinHttps.requestBody(exchange), StandardCharsets.UTF_8), File.class);
            StoredFile created;
            synchronized (mFiles) {
                metadata.setId("file" + mNextId++);
                metadata.setModifiedTime(now());
                created = new StoredFile(account, metadata);
                mFiles.put(metadata.getId(), created);
            }
            json(exchange, 200, created.metadata);
        } else if (upload && method.equals("PATCH") && file != null && "resumable".equals(query.get("uploadType"))) {
            String body = new String(StandinHttps.requestBody(exchange), StandardCharsets.UTF_8);
            File metadata = body.isEmpty() ? new File()
                    : mJson.fromString(body, File.class);
            String sessionId;
            synchronized (mFiles) {
                sessionId = "session" + mNextId++;
            }
            mUploadSessions.put(sessionId, new Object[]{metadata,
                    exchange.getRequestHeaders().getFirst("X-Upload-Content-Type")});
            exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files/"
                    + fileId + "?uploadType=resumable&upload_id=" + sessionId);
            StandinHttps.reply(exchange, 200, "application/json", new byte[0]);
        } else if (upload && method.equals("PUT") && file != null && mUploadSessions.containsKey(query.get("upload_id"))) {
            Object[] session = mUploadSessions.remove(query.get("upload_id"));
            File metadata = (File) session[0];
            file.content = StandinHttps.requestBody(exchange);
            if (metadata.getName() != null) {
                file.metadata.setName(metadata.getName());
            }
            if (file.metadata.getMimeType() == null) {
                file.metadata.setMimeType((String) session[1]);
            }
            file.metadata.setModifiedTime(now());
            json(exchange, 200, file.metadata);
        } else {
            error(exchange, 400, "Unsupported request: " + method + " " + exchange.getRequestURI());
        }
    }

    private void list(HttpExchange exchange, String account, String q) throws IOException {
        Map<String, String> terms = new HashMap<>();
        if (q != null) {
            Matcher matcher = QUERY_TERM.matcher(q);
            while (matcher.find()) {
                terms.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
            }
        }
        for (String field : terms.keySet()) {
            if (!field.equals("name") && !field.equals("mimeType")) {
                error(exchange, 400, "Invalid query: " + q);
                return;
            }
        }
        List<File> found = new ArrayList<>();
        for (StoredFile file : filesOf(account)) {
            if ((!terms.containsKey("name") || terms.get("name").equals(file.metadata.getName()))
                    && (!terms.containsKey("mimeType") || terms.get("mimeType").equals(file.metadata.getMimeType()))) {
                found.add(file.metadata);
            }
        }
        json(exchange, 200, new FileList().setFiles(found));
    }

    /** The account that a bearer token of the stand-in token service grants Drive to, or null. */
    private static String account(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer standin-")) {
            return null;
        }
        String grant;
        try {
            grant = new String(Base64.getUrlDecoder().decode(authorization.substring("Bearer standin-".length())),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String[] accountAndScopes = grant.split(" ");
        for (int i = 1; i < accountAndScopes.length; i++) {
            if (accountAndScopes[i].equals(DRIVE_FILE_SCOPE)) {
                return accountAndScopes[0];
            }
        }
        return null;
    }

    private static DateTime now() {
        return new DateTime(false, System.currentTimeMillis(), 0);
    }

    private void json(HttpExchange exchange, int status, Object body) throws IOException {
        StandinHttps.reply(exchange, status, "application/json; charset=UTF-8", mJson.toByteArray(body));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        String body = "{\"error\":{\"code\":" + status + ",\"message\":\"" + message.replace("\"", "'") + "\"}}";
        StandinHttps.reply(exchange, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
