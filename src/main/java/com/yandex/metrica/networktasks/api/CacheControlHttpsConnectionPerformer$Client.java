/*
 * Supplies the stored ETag, then receives a body, a not-modified notice or an error.
 */
package com.yandex.metrica.networktasks.api;

public interface CacheControlHttpsConnectionPerformer$Client {

    String getOldETag();

    void onResponse(String newETag, byte[] response);

    void onNotModified();

    void onError();

}
