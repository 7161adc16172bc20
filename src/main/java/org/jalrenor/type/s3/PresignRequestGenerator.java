/*
 * Builds presign requests for a single bucket object in two SDK shapes: a v1
 * GeneratePresignedUrlRequest with an absolute expiration date, and v2 get/put presign requests
 * with a relative signature duration. Subclasses supply the HTTP method, the put request and the
 * shared query parameters. Both the v1 path and overrideConfigBuilder call addSharedParameters, so
 * the same parameters reach either request type.
 */
package org.jalrenor.type.s3;

import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.time.Duration;
import java.util.Date;
import java.util.function.BiConsumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

import software.amazon.awssdk.awscore.AwsRequestOverrideConfiguration;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class PresignRequestGenerator {

    protected final String bucketName;
    protected final String path;
    /**
     * Read as seconds on both paths: added to the current time for the v1 expiration, and turned
     * into a Duration for the v2 signature.
     */
    protected final int signedUrlExpirySeconds;

    public GeneratePresignedUrlRequest toGeneratePresignedUrlRequest() {
        // The expiry is fixed when this method runs, so 300 gives a date five minutes after the
        // call, not after construction.
        Date expirationDate = DateTime.now().plusSeconds(signedUrlExpirySeconds).toDate();
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucketName, path)
                .withMethod(resolveHttpMethod())
                .withExpiration(expirationDate);
        addSharedParameters((k, v) -> request.addRequestParameter(k, v));
        return request;
    }

    public abstract HttpMethod resolveHttpMethod();

    public GetObjectPresignRequest toGetObjectPresignRequest() {
        var getBuilder = GetObjectRequest.builder();
        var configBuilder = overrideConfigBuilder();
        // The hook runs before bucket, key and override configuration are set, so those later
        // calls replace any values it puts on getBuilder.
        addCustomSignedUrlParameters(configBuilder, getBuilder);
        var getObjectRequest = getBuilder
                .bucket(bucketName)
                .key(path)
                .overrideConfiguration(configBuilder.build())
                .build();
        return GetObjectPresignRequest.builder()
                .signatureDuration(Duration.ofSeconds(signedUrlExpirySeconds))
                .getObjectRequest(getObjectRequest)
                .build();
    }

    public abstract PutObjectPresignRequest toPutObjectPresignRequest();

    protected abstract void addSharedParameters(BiConsumer<String, String> paramAdder);

    protected void addCustomSignedUrlParameters(AwsRequestOverrideConfiguration.Builder configBuilder,
                                                GetObjectRequest.Builder getBuilder) {
        // Do nothing here
    }

    /**
     * Returns the builder unbuilt so callers can add more before build() is called.
     */
    protected AwsRequestOverrideConfiguration.Builder overrideConfigBuilder() {
        AwsRequestOverrideConfiguration.Builder configBuilder = AwsRequestOverrideConfiguration.builder();
        addSharedParameters(configBuilder::putRawQueryParameter);
        return configBuilder;
    }
}
