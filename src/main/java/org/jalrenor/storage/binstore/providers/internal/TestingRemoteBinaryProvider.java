/*
 * Sends a configured bearer token with remote requests by adding an Authorization header after the
 * parent's metadata headers. The token is read from the "token" parameter before super.initialize
 * runs.
 */
package org.jalrenor.storage.binstore.providers.internal;

import org.apache.http.client.methods.HttpRequestBase;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;

@BinaryProviderClassInfo(nativeName = "testing-remote")
public class TestingRemoteBinaryProvider extends RemoteBinaryProvider {

    private String token;

    @Override
    public void initialize() {
        token = getParam("token");
        super.initialize();
    }

    @Override
    protected void addRequestMetaHeaders(HttpRequestBase request, String md5, String sha1, long length) {
        super.addRequestMetaHeaders(request, md5, sha1, length);

        // add bearer token authentication header
        if (token != null) {
            // Skipped when the token is null, which leaves the parent's headers untouched.
            request.setHeader("Authorization", "Bearer " + token);
        }
    }
}
