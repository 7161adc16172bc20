package org.jalrenor.type.s3.service;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Proxy;
import java.util.List;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.exception.S3ServiceExceptionMapper;

import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/**
 * This is a Factory for the {@link S3StorageService} to initialize the S3 storage service client
 * and expose it's public interface.
 *
 */

@Slf4j
@UtilityClass
public class S3StorageServiceFactory {
    public static final String AWS_SDK_V2_PARAM = "awsSdkV2";
    public static final String AWS_SDK_V2_CLIENT_PARAM = "awsSdkV2Client";

    /**
     * Only these two client types get the async service. Any other type resolved by fromName uses
     * the sync service.
     */
    private static final List<S3V2Client> V2_ASYNC_CLIENTS = List.of(S3V2Client.ASYNC, S3V2Client.CRT);

    /**
     * Method for creating a {@link S3StorageService} based on the binary provider configuration.
     *
     * @param binaryProvider The AWS binary provider.
     * @return The {@link S3StorageService}.
     */
    @NonNull
    public static S3StorageService createS3StorageService(@NonNull S3AwsBinaryProvider binaryProvider) {
        // Every service handed out by this factory is wrapped the same way, so S3 exceptions reach
        // callers already mapped.
        S3StorageService realService = instantiateService(binaryProvider);
        // Wrap the real service with the S3ServiceExceptionMapper
        return wrapService(realService);
    }

    /**
     * Creates a dedicated GCS service.
     * The service is wrapped in a dynamic-proxy with the {@link S3ServiceExceptionMapper} triggered.
     *
     * @param endpoint            The custom GCS endpoint.
     * @param credentialsProvider The GCS service account credentials.
     * @param bucketName          The bucket name.
     * @return The created service.
     */
    @NonNull
    public static S3StorageService createGcpStorageService(@NonNull BinaryProviderBase provider,
                                                           @NonNull String endpoint,
                                                           @NonNull StaticCredentialsProvider credentialsProvider,
                                                           @NonNull String bucketName) {
        S3StorageService realService = new GcpS3CompatibleService(provider, endpoint, credentialsProvider, bucketName);
        // Wrap the real service with the S3ServiceExceptionMapper
        return wrapService(realService);
    }

    /**
     * Configure and override the real S3 storage service such that every s3 exception is being mapped into
     * a more generic exception.
     *
     * @param realService The real storage service that performs all the binary operations
     * @return The overridden storage service with exception mapper.
     */
    @VisibleForTesting
    @NonNull
    static S3StorageService wrapService(S3StorageService realService) {
        // The proxy implements only the S3StorageService interface. Callers cannot cast it to the
        // concrete class, and every interface call passes through S3ServiceExceptionMapper.
        return (S3StorageService) Proxy.newProxyInstance(
                S3StorageServiceFactory.class.getClassLoader(),
                new Class[]{S3StorageService.class},
                new S3ServiceExceptionMapper(realService));

    }

    /**
     * Main method for creating a {@link  S3StorageService} based on the binary provider configuration.
     *
     * @param binaryProvider The AWS binary provider.
     * @return The {@link S3StorageService}.
     */
    @VisibleForTesting
    @NonNull
    static S3StorageService instantiateService(@NonNull S3AwsBinaryProvider binaryProvider) {
        S3StorageService realService;
        // awsSdkV2 takes precedence, so usePresigning is ignored once awsSdkV2 is true.
        if (binaryProvider.getBooleanParam(AWS_SDK_V2_PARAM)) {
            // A blank client name falls back to the strategy client rather than choosing a single
            // v2 client.
            if (StringUtils.isNotBlank(binaryProvider.getParam(AWS_SDK_V2_CLIENT_PARAM))) {
                log.debug("Using AWS SDK v2 client: {}", binaryProvider.getParam(AWS_SDK_V2_CLIENT_PARAM));
                realService = createS3ClientV2StorageService(binaryProvider);
            } else {
                log.debug("Using AWS SDK v2 clients by strategy");
                realService = new S3StorageServiceV2StrategyClient(binaryProvider);
            }
        } else if (binaryProvider.getBooleanParam("usePresigning")) {
            realService = createS3SignedUrlStorageService(binaryProvider);
        } else {
            realService = createS3ClientStorageService(binaryProvider);
        }
        return realService;
    }

    /**
     * Internal method for returning a {@link  S3StorageService} based on the SDK v1 client
     *
     * @param binaryProvider The AWS binary provider.
     * @return The {@link S3StorageService}.
     */
    @NonNull
    private static S3StorageService createS3ClientStorageService(@NonNull S3AwsBinaryProvider binaryProvider) {
        int transferManagerThreads = binaryProvider.getIntParam("transferManagerThreads");
        return new S3StorageServiceV1Client(
                binaryProvider,
                binaryProvider.getLongParam("multiPartLimit"),
                binaryProvider.getParam("server-side-encryption-aws-kms"),
                binaryProvider.getLongParam("multipartElementSize"),
                transferManagerThreads,
                binaryProvider::getRelativePath,
                binaryProvider::getContextTracingId,
                binaryProvider.getStorageMetricRegistry());
    }

    /**
     * Internal method for returning a {@link  S3StorageService} based on the SDK v1 signed url client
     *
     * @param binaryProvider The AWS binary provider.
     * @return The {@link S3StorageService}.
     */
    @NonNull
    private static S3StorageService createS3SignedUrlStorageService(@NonNull S3AwsBinaryProvider binaryProvider) {
        // The proxy settings are copied from the provider parameters as read, without checking
        // whether a proxy host is set.
        ProxyConfig proxyConfig = new ProxyConfig();
        proxyConfig.setDomain(binaryProvider.getParam("proxyHost"));
        proxyConfig.setPort(binaryProvider.getIntParam("proxyPort"));
        proxyConfig.setUsername(binaryProvider.getParam("proxyIdentity"));
        proxyConfig.setPassword(binaryProvider.getParam("proxyCredential"));

        int maxConnections = binaryProvider.getIntParam("maxConnections");
        // Fall back to 50 connections when no positive value is configured
        maxConnections = maxConnections > 0 ? maxConnections : 50;
        // The same maxConnections value is passed for both connection-count arguments.
        CloseableHttpClient closableHttpClient = binaryProvider.getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService()
                .createClosableHttpClient(maxConnections, maxConnections, null, proxyConfig, false);

        // The expiry comes from "signatureExpirySeconds", which is a separate setting from the one
        // used by S3SignedUrlRedirectService.
        return new S3StorageServiceV1SignedUrl(
                binaryProvider,
                binaryProvider.getIntParam("signatureExpirySeconds"), closableHttpClient,
                binaryProvider::getRelativePath,
                binaryProvider::getContextTracingId,
                binaryProvider.getStorageMetricRegistry());
    }

    /**
     * Internal method for returning a {@link  S3StorageService} based on the SDK v2 client
     * Using either async {@link S3StorageServiceV2AsyncClient} or sync client {@link S3StorageServiceV2SyncClient}.
     *
     * @param binaryProvider The AWS binary provider.
     * @return The {@link S3StorageService}.
     */
    private static S3StorageService createS3ClientV2StorageService(@NonNull S3AwsBinaryProvider binaryProvider) {
        S3V2Client clientType = S3V2Client.fromName(binaryProvider.getParam(AWS_SDK_V2_CLIENT_PARAM));
        // Membership is tested on the resolved enum value, not on the raw parameter string.
        if (V2_ASYNC_CLIENTS.contains(clientType)) {
            return new S3StorageServiceV2AsyncClient(binaryProvider, clientType);
        } else {
            return new S3StorageServiceV2SyncClient(binaryProvider);
        }
    }
}
