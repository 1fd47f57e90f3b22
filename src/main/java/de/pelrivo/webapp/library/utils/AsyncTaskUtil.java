/*
 * Two AsyncTask subclasses that do blocking network reads on a background thread. BitmapAsync
 * decodes an image from a URL given in a JSON argument, after first POSTing a body when one is
 * present. AudioAsync copies the bytes a URL serves into a given file descriptor. Both print any
 * exception and report failure through their result instead of throwing.
 */
package de.pelrivo.webapp.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Background fetches ShareHelper waits on.
 */
public class AsyncTaskUtil {

    /**
     * Loads an image from JSON {"url": …, "post": optional request body}; with a body it is
     * POSTed. Gives null when nothing decodes.
     */
    public static class BitmapAsync extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // Only params[0] is read. Invalid JSON or a missing "url" key throws
                // JSONException, which the catch turns into null.
                JSONObject json = new JSONObject(params[0]);
                HttpURLConnection connection = (HttpURLConnection) new URL(json.getString("url")).openConnection();
                if (json.has("post")) {
                    // The body must be written before getInputStream sends the request;
                    // HttpURLConnection refuses output once the request has been sent.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        // The body is sent as UTF-8 bytes, and no Content-Type header is set here.
                        out.write(json.getString("post").getBytes(StandardCharsets.UTF_8));
                    }
                }
                try (InputStream in = connection.getInputStream()) {
                    // decodeStream returns null for data it cannot decode as an image. An HTTP
                    // error status makes getInputStream throw, which also ends in null.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Writes what a URL serves into a file descriptor. Gives true when all of it was written.
     */
    public static class AudioAsync extends AsyncTask<String, Void, Boolean> {
        private final FileDescriptor target;

        public AudioAsync(FileDescriptor target) {
            this.target = target;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream. If an exception
                // interrupts the copy, the result is false but the bytes already written stay in
                // the target.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
