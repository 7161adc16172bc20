/*
 * Turns an AWS SDK request into one Google Cloud Storage accepts. It does not compute an AWS4
 * signature; instead it adds a bearer Authorization header built from the credentials' access key
 * id, and renames each header whose name contains amz to use goog.
 */
package org.jalrenor.type.googlecloud;

import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.signer.internal.BaseAws4Signer;
import software.amazon.awssdk.auth.signer.params.Aws4SignerParams;
import software.amazon.awssdk.http.SdkHttpFullRequest;

public class CustomGCPSigner extends BaseAws4Signer {

    @Override
    public SdkHttpFullRequest sign(SdkHttpFullRequest request, Aws4SignerParams signingParams) {
        SdkHttpFullRequest.Builder newRequest = request.toBuilder();

        // Create the Authorization header
        String auth = "Bearer " + signingParams.awsCredentials().accessKeyId();
        newRequest.appendHeader("Authorization", auth);

        Map<String, List<String>> headers = request.headers();
        // Loops over the original request's headers, so removing headers from the builder does not
        // disturb the loop. Only the first value is kept, e.g. x-amz-date becomes x-goog-date.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey().contains("amz")) {
                String newKey = entry.getKey().replace("amz", "goog");
                newRequest.removeHeader(entry.getKey());
                newRequest.appendHeader(newKey, entry.getValue().get(0));
            }
        }

        return newRequest.build();
    }
}
