package com.yandex.metrica.networktasks.api;

import java.util.List;

/**
 * Tries the caller's hosts in order: each nextAttempt moves on to the next one, and buildFullUrl
 * makes the URL of the current attempt from it.
 */
public class FullUrlFormer {

    private final List hosts;
    private int attempt = -1;
    private String url;

    public FullUrlFormer(List hosts) {
        this.hosts = hosts;
    }

    public void nextAttempt() {
        attempt++;
    }

    public void buildFullUrl() {
        url = (String) hosts.get(attempt);
    }

    public String getUrl() {
        return url;
    }

    public boolean hasMoreHosts() {
        return attempt + 1 < hosts.size();
    }

}
