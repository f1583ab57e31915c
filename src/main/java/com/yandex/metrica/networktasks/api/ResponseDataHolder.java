/*
 * Holds one response code, which stays 0 until set; writers and readers share the same instance.
 */
package com.yandex.metrica.networktasks.api;

public class ResponseDataHolder {

    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

}
