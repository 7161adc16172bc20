/*
 * Remote provider built for each federation member. It authenticates with the member token that
 * FederatedBinaryProviderV2 places in its "token" param, and it contributes nothing when files are
 * collected.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import java.io.ObjectOutputStream;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpRequestInterceptor;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;

@Slf4j
@BinaryProviderClassInfo(nativeName = "federated-remote-v2")
public class FederatedRemoteBinaryProviderV2 extends RemoteBinaryProvider {

    @Override
    protected HttpRequestInterceptor initAuthInterceptor() {
        return new SignedURLAwareAuthInterceptor(remoteMemberRedirect) {
            @Override
            protected String getOrCreateToken() {
                // Returns the token from the provider metadata rather than creating one; a new
                // token arrives only when the remotes cache rebuilds this provider.
                return FederatedRemoteBinaryProviderV2.this.getParam("token");
            }
        };
    }

    /**
     * Left empty so file collection writes nothing for federated remotes.
     */
    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {
        // Do nothing
    }
}
