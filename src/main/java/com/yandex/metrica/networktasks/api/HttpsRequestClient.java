/*
 * Sends one HTTPS GET through the caller's socket factory, adding If-None-Match when an old ETag
 * is given, and returns the status, the headers in a case-insensitive map, and the body. The body
 * is read only on 200, so a 304 or an error status gives an empty array. The finally block
 * disconnects on every path.
 */
package com.yandex.metrica.networktasks.api;

import com.yandex.metrica.network.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes one HTTPS request. Every status comes back as a Response; only a failure to connect or to
 * read throws.
 */
class HttpsRequestClient {

    Response performRequest(String oldETag, String url, SSLSocketFactory sslSocketFactory) throws IOException {
        // Only an https URL yields an HttpsURLConnection, so an http one fails this cast with
        // ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setSSLSocketFactory(sslSocketFactory);
            // A null or empty ETag sends no header, so the server answers unconditionally.
            if (oldETag != null && oldETag.length() > 0) {
                connection.setRequestProperty("If-None-Match", oldETag);
            }
            // This call sends the request, so the socket factory and the header must be set before
            // it.
            int code = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (code == HttpsURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                } finally {
                    input.close();
                }
            }
            // Header names are case-insensitive, so "ETag" also finds a server's "Etag" or "etag"
            Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            Iterator fields = connection.getHeaderFields().entrySet().iterator();
            while (fields.hasNext()) {
                Map.Entry field = (Map.Entry) fields.next();
                // The status line is listed under a null key, which the comparator-based TreeMap
                // would reject.
                if (field.getKey() != null) {
                    headers.put(field.getKey(), field.getValue());
                }
            }
            return new Response(code, headers, body.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

}
