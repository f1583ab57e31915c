/*
 * Stand-in for the Response class of a separate network library that this project does not have:
 * it only carries what HttpsRequestClient read, the status code, the headers (a header's name to
 * its values) and the body.
 */
package com.yandex.metrica.network;

import java.util.Map;

public class Response {

    private final int code;
    private final Map headers;
    private final byte[] responseData;

    public Response(int code, Map headers, byte[] responseData) {
        this.code = code;
        this.headers = headers;
        this.responseData = responseData;
    }

    public int getCode() {
        return code;
    }

    public Map getHeaders() {
        return headers;
    }

    public byte[] getResponseData() {
        return responseData;
    }

}
