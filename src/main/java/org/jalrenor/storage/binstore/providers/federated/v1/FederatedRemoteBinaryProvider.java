/*
 * Remote binary provider for federation that authenticates each request with a token obtained for
 * a federated use case, and that collects no files. The interceptor asks the context's token
 * provider for a token scoped to the remote's base URL. parseBaseUrl derives that base by dropping
 * path, query and user info.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import jakarta.annotation.Nullable;

import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.utils.URIBuilder;
import org.jalrenor.storage.authentication.AuthenticationTokenProvider;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "federated-remote")
public class FederatedRemoteBinaryProvider extends RemoteBinaryProvider {

    private static final Logger log = LoggerFactory.getLogger(FederatedRemoteBinaryProvider.class);

    private static final String FEDERATED_BINARY_PROVIDER_USE_CASE = "$federated-binary-provider$";

    @Override
    protected HttpRequestInterceptor initAuthInterceptor() {
        return new SignedURLAwareAuthInterceptor(remoteMemberRedirect) {
            @Override
            protected String getOrCreateToken() {
                try {
                    // A malformed remote URL does not throw out of the interceptor: it is logged,
                    // and an empty string is returned as the token.
                    AuthenticationTokenProvider tokenProvider = getCallbackService().getBinaryStoreContext().getTokenProvider().get();
                    String parsedBaseUrl = parseBaseUrl(getRemoteUrl());
                    return tokenProvider.getToken(parsedBaseUrl, FEDERATED_BINARY_PROVIDER_USE_CASE);
                } catch (MalformedURLException | URISyntaxException e) {
                    log.error("Failed getting authentication token for 'federated-binary-provider' use case", e);
                    return "";
                }
            }
        };
    }

    /**
     * Writes nothing to the output stream, whatever sub directory or headers are passed.
     */
    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {
        // No files are collected
    }

    private static String parseBaseUrl(String remoteUrl) throws MalformedURLException, URISyntaxException {
        URL url = new URI(remoteUrl).toURL();
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();

        URIBuilder urlBuilder = new URIBuilder();
        urlBuilder.setScheme(protocol);
        urlBuilder.setHost(host);
        if (port != -1) {
            urlBuilder.setPort(port);
        }

        return urlBuilder.build().toString();
    }
}
