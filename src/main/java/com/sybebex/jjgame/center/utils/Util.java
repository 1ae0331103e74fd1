/*
 * Fetches a URL with a plain HTTP GET and returns the whole body as bytes. Only a 200 answer
 * yields bytes; any other status gives null without logging, while a bad URL, a timeout or an I/O
 * failure is logged and also gives null.
 */
package com.sybebex.jjgame.center.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
    private static final Logger logger = LoggerFactory.getLogger(Util.class);

    /**
     * The bytes found at the URL (the share thumbnail), or null when they can't be fetched.
     */
    public static byte[] getHtmlByteArray(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Reading the status code sends the request and waits for the answer, within the
            // timeouts set above.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            logger.error("GET " + url + " failed", e);
            return null;
        } finally {
            // The finally block runs after either return, so an opened connection is closed on
            // every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
