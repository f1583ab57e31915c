/*
 * Serves HTTPS from a local mock server with a freshly made certificate that only the performer's
 * socket factory trusts, then runs five requests in sequence against one mocked client. Each step
 * checks which callback fired and, where it matters, what the server received.
 */
package com.yandex.metrica.networktasks.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class CacheControlHttpsConnectionPerformerTest {

    @Test
    public void responsesReachTheirCallbacks() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        CacheControlHttpsConnectionPerformer performer = new CacheControlHttpsConnectionPerformer(
                new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build()
                        .sslSocketFactory());
        CacheControlHttpsConnectionPerformer$Client client = mock(CacheControlHttpsConnectionPerformer$Client.class);
        String url = server.url("/config").toString();

        // The header is sent as Etag, so receiving it in onResponse relies on the case-insensitive
        // header lookup.
        server.enqueue(new MockResponse().setHeader("Etag", "\"v1\"").setBody("first"));
        performer.performRequest(url, client);
        verify(client).onResponse("\"v1\"", "first".getBytes("UTF-8"));
        // takeRequest returns requests in arrival order, and the mock's getOldETag gave null here,
        // so no header was sent.
        assertNull(server.takeRequest().getHeader("If-None-Match"));

        when(client.getOldETag()).thenReturn("\"v1\"");
        server.enqueue(new MockResponse().setResponseCode(304));
        performer.performRequest(url, client);
        verify(client).onNotModified();
        assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"));

        server.enqueue(new MockResponse().setBody("second"));
        performer.performRequest(url, client);
        // This 200 carries no ETag header, and the expected argument is an empty string, not null.
        verify(client).onResponse("", "second".getBytes("UTF-8"));

        server.enqueue(new MockResponse().setResponseCode(500));
        performer.performRequest(url, client);
        verify(client).onError();

        server.shutdown();
        performer.performRequest(url, client);
        // times(2) counts the 500 and the refused connection to the stopped server together.
        verify(client, times(2)).onError();
    }

}
