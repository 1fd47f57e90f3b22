package de.pelrivo.webapp.library.start;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The test's hand on the local server of stubs/ (started by .ci/run and the start). */
public class LocalServer {
    public static final String BASE = "http://127.0.0.1:5984/";

    /** What the server answers to a GET of the path. */
    public static String get(String path) {
        try (java.io.InputStream in = new URL(BASE + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Sends JSON to the server, as its operator would. */
    public static void post(String path, String json) throws IOException {
        send("POST", path, json);
    }

    /** Creates a document in a database, as an editor on the server would. */
    public static void putDocument(String database, String id, String json) throws IOException {
        send("PUT", database + "/" + id, json);
    }

    private static void send(String method, String path, String json) throws IOException {
        String answer = request(method, path, json);
        if (!answer.startsWith("2")) throw new IOException(method + " " + path + ": HTTP " + answer);
    }

    /** Sends a request to the server, as its operator or an editor would (JSON, when given, as the body); the answer's status and body. */
    public static String request(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (java.io.InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        } finally {
            connection.disconnect();
        }
    }
}
