/*
 * Runs a conditional HTTPS request that sends the client's previous ETag, then reports the outcome
 * through one of the client's callbacks. A 200 response passes the new ETag and the body to
 * onResponse, and a 304 calls onNotModified. Any other status code, or anything thrown along the
 * way, ends in onError.
 */
package com.yandex.metrica.networktasks.api;

import com.yandex.metrica.network.Response;

import java.net.HttpURLConnection;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class CacheControlHttpsConnectionPerformer {

    private final SSLSocketFactory sslSocketFactory;
    private final HttpsRequestClient httpsClient;

    /**
     * The request client is passed in here so another one can be supplied; the public constructor
     * builds a default HttpsRequestClient.
     */
    CacheControlHttpsConnectionPerformer(HttpsRequestClient httpsClient, SSLSocketFactory sslSocketFactory) {
        this.httpsClient = httpsClient;
        this.sslSocketFactory = sslSocketFactory;
    }

    public CacheControlHttpsConnectionPerformer(SSLSocketFactory sslSocketFactory) {
        this(new HttpsRequestClient(), sslSocketFactory);
    }

    /**
     * The client callbacks run inside the try block, so if onResponse or onNotModified throws, the
     * catch also calls onError after that callback.
     */
    public void performRequest(String url, CacheControlHttpsConnectionPerformer$Client client) {
        boolean error = false;
        try {
            Response response = httpsClient.performRequest(client.getOldETag(), url, sslSocketFactory);
            switch (response.getCode()) {
                case HttpURLConnection.HTTP_OK: {
                    // Take the first ETag header value, falling back to an empty string
                    List etags = (List) response.getHeaders().get("ETag");
                    String etag = null;
                    if (etags != null && etags.size() > 0) {
                        etag = (String) etags.get(0);
                    }
                    if (etag == null) {
                        etag = "";
                    }
                    client.onResponse(etag, response.getResponseData());
                    break;
                }
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    client.onNotModified();
                    break;
                // Any other status, such as 404 or 500, is treated as a failure and goes to
                // onError.
                default:
                    error = true;
            }
        } catch (Throwable exception) {
            error = true;
        }
        if (error) {
            client.onError();
        }
    }

}
