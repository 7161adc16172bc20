package org.jalrenor.type.s3.record;

import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.ifc.GeneratePresignedUrlParameters;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.s3.PresignRequestGenerator;
import org.jalrenor.type.s3.service.SignedUrlParameters;

import software.amazon.awssdk.awscore.AwsRequestOverrideConfiguration;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

/**
 * Builds presigned S3 URL requests for a bucket, path and expiry, shaped by the kind of parameters
 * supplied. Multipart upload parameters add partNumber and uploadId query parameters and select
 * PUT. Signed URL parameters select GET, add an optional subject parameter and override the
 * response content type and disposition. The same values go into SDK v1 requests, SDK v2 presign
 * requests and a plain query map.
 */
public final class S3GeneratePresignedUrlRequestRecord extends PresignRequestGenerator {

    /**
     * Exposed as parameters(). Its runtime type decides which extra parameters and which HTTP
     * method apply.
     */
    @Getter
    @Accessors(fluent = true)
    private final GeneratePresignedUrlParameters parameters;

    public S3GeneratePresignedUrlRequestRecord(String bucketName, String path, int signedUrlExpirySeconds, GeneratePresignedUrlParameters parameters) {
        super(bucketName, path, signedUrlExpirySeconds);
        this.parameters = parameters;
    }

    @Override
    public GeneratePresignedUrlRequest toGeneratePresignedUrlRequest() {
        // The base request is built first, and the type-specific parameters are added onto it; any
        // other parameters type adds nothing.
        GeneratePresignedUrlRequest request = super.toGeneratePresignedUrlRequest();
        if (parameters instanceof MultipartUploadParameters multipartUploadParameters) {
            addMultipartUploadParameters(multipartUploadParameters, request::addRequestParameter);
        } else if (parameters instanceof SignedUrlParameters signedUrlParameters) {
            addSignedUrlParameters(signedUrlParameters, request::addRequestParameter);
            // Overriding the content type, and the disposition unless it is skipped, makes S3
            // return those response headers when the URL is fetched.
            ResponseHeaderOverrides overrides = new ResponseHeaderOverrides();
            setSignedUrlResponseHeaders(signedUrlParameters, overrides::withContentType, overrides::withContentDisposition);
            request.setResponseHeaders(overrides);
        }
        return request;
    }

    @Override
    protected void addCustomSignedUrlParameters(AwsRequestOverrideConfiguration.Builder configBuilder, GetObjectRequest.Builder getBuilder) {
        // The assert only runs when assertions are enabled. Otherwise a different parameters type
        // fails at the cast with ClassCastException.
        assert parameters instanceof SignedUrlParameters;
        SignedUrlParameters signedUrlParameters = (SignedUrlParameters) parameters;
        addSignedUrlParameters(signedUrlParameters, configBuilder::putRawQueryParameter);
        // Applies the same header choices as the SDK v1 path, through the v2 GetObjectRequest
        // builder.
        setSignedUrlResponseHeaders(signedUrlParameters, getBuilder::responseContentType, getBuilder::responseContentDisposition);
    }

    @Override
    public PutObjectPresignRequest toPutObjectPresignRequest() {
        AwsRequestOverrideConfiguration.Builder configBuilder = overrideConfigBuilder();
        // Only multipart upload parameters fit here; as above, without assertions another type
        // fails at the cast.
        assert parameters instanceof MultipartUploadParameters;
        // Part number and upload id go in as raw query parameters, so they are part of the
        // presigned request.
        addMultipartUploadParameters((MultipartUploadParameters) parameters, configBuilder::putRawQueryParameter);
        PutObjectRequest putObjectRequest = PutObjectRequest.builder()
                .bucket(bucketName)
                .key(path)
                .overrideConfiguration(configBuilder.build())
                .build();
        // The expiry in seconds becomes the signature duration; for example, 3600 gives a URL
        // valid for one hour.
        return PutObjectPresignRequest.builder()
                .signatureDuration(Duration.ofSeconds(signedUrlExpirySeconds))
                .putObjectRequest(putObjectRequest)
                .build();
    }

    /**
     * Shared parameters are added first and type-specific ones after, so a type-specific key would
     * overwrite a shared key of the same name. HashMap accepts null values, so any shared field
     * that is absent appears as a null entry.
     */
    public Map<String, String> getQueryParams() {
        Map<String, String> queryParams = new HashMap<>();
        addSharedParameters(queryParams::put);
        if (parameters instanceof MultipartUploadParameters multipartUploadParameters) {
            addMultipartUploadParameters(multipartUploadParameters, queryParams::put);
        } else if (parameters instanceof SignedUrlParameters signedUrlParameters) {
            addSignedUrlParameters(signedUrlParameters, queryParams::put);
        }
        return queryParams;
    }

    /**
     * Adds Signed-URL response headers.
     */
    private static void setSignedUrlResponseHeaders(SignedUrlParameters signedUrlParameters, Consumer<String> contentTypeConsumer,
                                                    Consumer<String> disposition) {
        // The content type is passed on as is, null included.
        contentTypeConsumer.accept(signedUrlParameters.getContentType());
        // When the disposition is skipped, no disposition override is set at all.
        if (!signedUrlParameters.isSkipContentDisposition()) {
            disposition.accept(CommonCloudProviderMethods.getContentDisposition(signedUrlParameters.getFilename()));
        }
    }

    /**
     * Passes eleven request-context values under their header names: trace id, repository,
     * project, artifact path, user, types and origin details. Each one is passed even when it is
     * null.
     */
    @Override
    protected void addSharedParameters(BiConsumer<String, String> consumer) {
        consumer.accept(BinaryElementHeaders.TRACE_ID.getHeaderName(), parameters.getTraceId());
        consumer.accept(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), parameters.getRepoKey());
        consumer.accept(BinaryElementHeaders.PROJECT_KEY.getHeaderName(), parameters.getProjectKey());
        consumer.accept(BinaryElementHeaders.ARTIFACT_PATH.getHeaderName(), parameters.getArtifactPath());
        consumer.accept(BinaryElementHeaders.USERNAME.getHeaderName(), parameters.getUsername());
        consumer.accept(BinaryElementHeaders.REPO_TYPE.getHeaderName(), parameters.getRepoType());
        consumer.accept(BinaryElementHeaders.PACKAGE_TYPE.getHeaderName(), parameters.getPackageType());
        consumer.accept(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName(), parameters.getOriginRepoKey());
        consumer.accept(BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName(), parameters.getOriginProjectKey());
        consumer.accept(BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName(), parameters.getOriginRepoType());
        consumer.accept(BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName(), parameters.getOriginPackageType());
    }

    private static void addMultipartUploadParameters(MultipartUploadParameters multipartUploadParameters, BiConsumer<String, String> consumer) {
        // The part number is rendered with String.valueOf, so 3 becomes "3"; the upload id is
        // passed unchanged.
        consumer.accept("partNumber", String.valueOf(multipartUploadParameters.getPartNumber()));
        consumer.accept("uploadId", multipartUploadParameters.getUploadId());
    }

    private static void addSignedUrlParameters(SignedUrlParameters signedUrlParameters,
                                               BiConsumer<String, String> consumer) {

        // The subject parameter is added only for a non-blank user name; null, "" or spaces add
        // nothing.
        if (StringUtils.isNotBlank(signedUrlParameters.getXrayUserName())) {
            consumer.accept(BinaryElementHeaders.SUBJECT.getHeaderName(), signedUrlParameters.getXrayUserName());
        }
    }

    /**
     * Multipart part uploads are presigned for PUT; every other parameters type gets GET.
     */
    @Override
    public HttpMethod resolveHttpMethod() {
        if (parameters instanceof MultipartUploadParameters) {
            return HttpMethod.PUT;
        }
        return HttpMethod.GET;
    }
}
