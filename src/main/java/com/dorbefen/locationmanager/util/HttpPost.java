/*
 * Sends one POST with a UTF-8 body, turns any status outside 2xx into an IOException, and
 * disconnects in every case.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a body to a url, as uploadLog and sync do.
 */
public class HttpPost {
    /**
     * @throws IOException on an I/O error, or with the status when the answer is not 2xx
     */
    public static void send(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The charset is added to whatever type the caller passes, to match the UTF-8 bytes
            // written below.
            connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Waits for the server's answer.
            int status = connection.getResponseCode();
            // Example: 204 passes, and 500 throws "HTTP 500 from " followed by the url.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + url);
            }
        } finally {
            connection.disconnect();
        }
    }
}
