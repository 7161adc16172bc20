/*
 * Produces pre-signed GET request settings for an internal URL. Bucket, path and expiry are handed
 * to the `PresignRequestGenerator` base class. The caller's parameter map is replayed as shared
 * request parameters whenever the base class asks for them. PUT pre-signing is refused.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.HttpMethod;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.NonNull;

import org.jalrenor.type.s3.PresignRequestGenerator;

import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

/**
 * {@link PresignRequestGenerator} implementation for generating internal pre-signed URLs using the HTTP GET method.
 * The given signed URL parameters are added as shared parameters of the request.
 */
@Getter
public final class S3InternalPresignedUrlRequestGenerator extends PresignRequestGenerator {
    @VisibleForTesting
    private final Map<String, String> signedUrlParams;

    public S3InternalPresignedUrlRequestGenerator(@NonNull String bucketName,
                                                  @NonNull String path,
                                                  int signedUrlExpirySeconds,
                                                  @NonNull Map<String, String> signedUrlParams) {
        super(bucketName, path, signedUrlExpirySeconds);
        this.signedUrlParams = signedUrlParams;
    }

    @Override
    public PutObjectPresignRequest toPutObjectPresignRequest() {
        // Only GET is resolved for this generator, so asking for a PUT presign request throws
        // instead of building one.
        throw new UnsupportedOperationException("PutObjectPresignRequest is not supported for internal Presigned URL");
    }

    @Override
    protected void addSharedParameters(BiConsumer<String, String> requestConsumer) {
        // Hands each map entry to the consumer as key and value, in the map's iteration order.
        signedUrlParams.forEach(requestConsumer);
    }

    @Override
    public HttpMethod resolveHttpMethod() {
        return HttpMethod.GET;
    }
}
