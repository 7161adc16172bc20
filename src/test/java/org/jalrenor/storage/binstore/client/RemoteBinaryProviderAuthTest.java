package org.jalrenor.storage.binstore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.message.BasicHttpRequest;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.junit.jupiter.api.Test;

class RemoteBinaryProviderAuthTest {

    @Test
    void requestToTheRemoteNodeCarriesTheTokenAndTheRedirectConsent() throws Exception {
        // The host node1 matches the host of the configured remoteUrl.
        HttpRequest request = send(new HttpHost("node1", 443, "https"));

        assertEquals("Bearer tok", request.getFirstHeader("Authorization").getValue());
        assertEquals("true", request.getFirstHeader("acceptInternalRedirect").getValue());
    }

    @Test
    void requestRedirectedToASignedUrlCarriesNoToken() throws Exception {
        // This host differs from the remoteUrl host, so the token must not be sent.
        HttpRequest request = send(new HttpHost("bucket.s3.example.com", 443, "https"));

        assertFalse(request.containsHeader("Authorization"));
    }

    private static HttpRequest send(HttpHost target) throws Exception {
        ProviderMetaData metaData = new ProviderMetaData("node1", "remote");
        metaData.addParam(new Param("remoteUrl", "https://node1/artifactory/"));
        RemoteBinaryProvider provider = new RemoteBinaryProvider();
        // Wired with empty config lines and the folder "target". The resolver passed maps every id
        // to null.
        provider.wire(metaData, TestChains.services(TestChains.config(), new File("target")), id -> null, null, null,
                List.of());
        provider.initialize();
        // provider.new makes the inner interceptor bound to this provider. Overriding
        // getOrCreateToken fixes the token, so the header value can be asserted.
        HttpRequestInterceptor interceptor = provider.new SignedURLAwareAuthInterceptor(true) {
            @Override
            protected String getOrCreateToken() {
                return "tok";
            }
        };
        HttpRequest request = new BasicHttpRequest("GET", "/binarystore/binaries/abc");
        HttpClientContext context = HttpClientContext.create();
        // The request path is the same in both tests, so only this target host decides whether the
        // token is added.
        context.setTargetHost(target);
        interceptor.process(request, context);
        return request;
    }
}
