package org.jalrenor.type.azureblobstorage.v2;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.UserDelegationKey;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.sas.SasProtocol;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils;
import org.jalrenor.type.azureblobstorage.v2.AzureBlobStorageV2BinaryProvider.AuthMethod;

/**
 * Provides signed URL functionality for Azure Blob Storage V2 SDK.
 * This class encapsulates all signed URL logic including user delegation keys
 * and SAS token generation.
 */
@Slf4j
public class AzureBlobStorageV2BinaryProviderSignedUrlProvider {

    /**
     * Guards creation of a new user delegation key so concurrent callers send at most one key
     * request at a time. The field is volatile so the unlocked first check sees a key published by
     * another thread.
     */
    private final Object userDelegationKeyLock = new Object();
    private volatile UserDelegationKey userDelegationKey;

    // Provider reference (needed for various operations)
    private final AzureBlobStorageV2BinaryProvider provider;
    private final BlobServiceClient serviceClient;
    private final BlobContainerClient containerClient;

    // Signed URL configuration
    private final boolean httpsOnly;
    /**
     * Clamped to the range 1 to 10080 minutes (7 days x 24 x 60) by getUserDelegationTTLMinutes.
     */
    private final long userDelegationTTLMinutes;
    /**
     * How long before its signed expiry a key is replaced. With a TTL of 10080 and a threshold of
     * 60, a key is renewed after about 167 hours. A threshold at or above the TTL makes every call
     * request a new key.
     */
    private final long userDelegationExpiryMinutes;
    private final int signedUrlExpirySeconds;
    private final String path;

    // Package-private constructor for use within the package
    AzureBlobStorageV2BinaryProviderSignedUrlProvider(AzureBlobStorageV2BinaryProvider provider) {
        this.provider = provider;
        this.serviceClient = provider.getServiceClient();
        this.containerClient = provider.getContainerClient();

        // Load configuration parameters
        this.httpsOnly = provider.getBooleanParam("httpsOnly");
        this.userDelegationTTLMinutes = getUserDelegationTTLMinutes(provider.getLongParam("userDelegationTTLMinutes"));
        this.userDelegationExpiryMinutes = provider.getLongParam("userDelegationExpiryThresholdMinutes");
        this.signedUrlExpirySeconds = provider.getIntParam("signedUrlExpirySeconds");
        this.path = provider.getParam("path");

        // Only a warning. Construction still completes, and SAS_TOKEN falls through to plain
        // generateSas in getSasByAuth.
        if (provider.getAuthMethod() == AuthMethod.SAS_TOKEN) {
            log.warn("Signed url download redirect is not supported for provider {}.", provider.getType());
        }
    }

    /**
     * Validates and adjusts the user delegation TTL minutes to ensure it's within acceptable bounds.
     * Uses a default of 1 week if the configured value is invalid.
     *
     * @param userDelegationTTLMinutes the configured TTL in minutes
     * @return the validated TTL value in minutes
     */
    private long getUserDelegationTTLMinutes(long userDelegationTTLMinutes) {
        // Zero, negative and too-large values all fall back to 10080. Exactly 10080 is kept as
        // configured.
        if (userDelegationTTLMinutes <= 0) {
            log.warn("Configured 'userDelegationTTLMinutes' must be positive. Using 7 days TTL default value instead.");
            userDelegationTTLMinutes = 10080L;
        } else if (userDelegationTTLMinutes > 10080L) {
            log.warn("Configured 'userDelegationTTLMinutes' exceeds maximum time allowed: 7 days. Using 7 days TTL default value instead.");
            userDelegationTTLMinutes = 10080L;
        }
        return userDelegationTTLMinutes;
    }

    /**
     * Gets a signed URL for the specified binary element.
     *
     * @param binaryElement the binary element for which to generate a signed URL
     * @return the signed URL, or null if the configured signed URL expiry is not valid
     */
    @Nullable
    SignedUrl getSignedUrl(BinaryElement binaryElement) {
        // When the expiry check fails, the caller gets null instead of a URL and must handle the
        // missing redirect.
        if (CommonCloudProviderMethods.isSignedUrlExpiryValid(signedUrlExpirySeconds, provider.getId())) {
            return generateSasSignedUrl(binaryElement, provider.getAuthMethod());
        }
        return null;
    }

    /**
     * Generates a SAS signed URL for the specified binary element, using the given authentication method.
     */
    @VisibleForTesting
    @NonNull
    SignedUrl generateSasSignedUrl(BinaryElement binaryElement, AuthMethod authMethod) {
        Map<String, String> binaryRequestHeaders = binaryElement.getHeaders();
        String binaryFullPath = AzureBlobStorageBinaryProviderUtils.getPathInContainer(binaryElement.getSha1(), path);
        BlobClient blobClient = containerClient.getBlobClient(binaryFullPath);

        // The values must be complete before signing, because the SAS string embeds them. Changing
        // them after generating the SAS would not alter the token.
        BlobServiceSasSignatureValues sasSignatureValues = getSasSignatureValues(binaryRequestHeaders);
        String sas = getSasByAuth(blobClient, sasSignatureValues, authMethod);

        // The SAS forms the start of the query string. Every additional parameter begins with "&",
        // so it is appended directly.
        String url = blobClient.getBlobUrl() + "?" + sas + getAdditionalParams(binaryRequestHeaders);

        return new SignedUrl(url, RedirectType.ABS);
    }

    /**
     * Extracts additional parameters from binary request headers for the signed URL.
     * This includes Xray subject, trace ID, repository info, and other metadata headers.
     *
     * @param headers the binary request headers
     * @return encoded additional parameters as a query string
     */
    private String getAdditionalParams(Map<String, String> headers) {
        // Internal requests forward only the headers chosen by the marker. Values are URL-encoded
        // and keys are left unchanged. An empty stream still yields a lone "&" because of the
        // joining prefix.
        if (headers.containsKey("INTERNAL_SIGNED_URL_MARKER")) {
            return CommonCloudProviderMethods.getInternalSignedUrlHeadersStream(headers)
                    .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&", "&", ""));
        }

        // The subject parameter is omitted entirely when blank. All other parameters below are
        // always emitted.
        String params = getEncodedXrayUserHeader(headers.get(BinaryElementHeaders.SUBJECT.getHeaderName()));
        params += "&" + BinaryElementHeaders.TRACE_ID.getHeaderName() + "=" + provider.getContextTracingId();
        params += "&" + BinaryElementHeaders.REPOSITORY_KEY.getHeaderName() + "=" + headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
        params += "&" + BinaryElementHeaders.PROJECT_KEY.getHeaderName() + "=" + headers.get(BinaryElementHeaders.PROJECT_KEY.getHeaderName());
        params += "&" + BinaryElementHeaders.USERNAME.getHeaderName() + "=" + URLEncoder.encode(headers.get(BinaryElementHeaders.USERNAME.getHeaderName()), StandardCharsets.UTF_8);
        // URLEncoder uses form encoding, which turns spaces into "+". Replacing that with "%20"
        // percent-encodes the path, so "a b" becomes "a%20b". Other values keep "+".
        params += "&" + BinaryElementHeaders.ARTIFACT_PATH.getHeaderName() + "=" + URLEncoder.encode(headers.get(BinaryElementHeaders.ARTIFACT_PATH.getHeaderName()), StandardCharsets.UTF_8).replace("+", "%20");
        params += "&" + BinaryElementHeaders.REPO_TYPE.getHeaderName() + "=" + URLEncoder.encode(headers.get(BinaryElementHeaders.REPO_TYPE.getHeaderName()), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.PACKAGE_TYPE.getHeaderName() + "=" + URLEncoder.encode(headers.get(BinaryElementHeaders.PACKAGE_TYPE.getHeaderName()), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName() + "=" + URLEncoder.encode(headers.get(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName()), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName() + "=" + URLEncoder.encode(headers.get(BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName()), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName() + "=" + URLEncoder.encode(headers.get(BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName()), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName() + "=" + URLEncoder.encode(headers.get(BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName()), StandardCharsets.UTF_8);

        return params;
    }

    /**
     * Builds Azure Blob Storage SAS (Shared Access Signature) values for a download (GET) operation.
     * Configures permissions (read-only), expiry time, protocol (HTTPS only or HTTPS/HTTP),
     * content disposition from headers, and content type.
     *
     * @param binaryRequestHeaders headers from the binary element request, may be null
     * @return configured BlobServiceSasSignatureValues for generating the SAS token
     */
    BlobServiceSasSignatureValues getSasSignatureValues(Map<String, String> binaryRequestHeaders) {
        // Read-only ("r") access that expires signedUrlExpirySeconds from now. For example, 300
        // gives a five-minute window.
        BlobServiceSasSignatureValues sasSignatureValues = new BlobServiceSasSignatureValues(OffsetDateTime.now().plusSeconds(signedUrlExpirySeconds),
                BlobSasPermission.parse("r"));

        sasSignatureValues.setStartTime(OffsetDateTime.now());
        sasSignatureValues.setProtocol(httpsOnly ? SasProtocol.HTTPS_ONLY : SasProtocol.HTTPS_HTTP);
        // Without headers, no content disposition or content type is set on the SAS.
        if (binaryRequestHeaders != null) {
            String headerValue = binaryRequestHeaders.get(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName());
            if (headerValue != null) {
                sasSignatureValues.setContentDisposition(CommonCloudProviderMethods.getContentDisposition(headerValue));
            }
            sasSignatureValues.setContentType(binaryRequestHeaders.get(BinaryElementHeaders.CONTENT_TYPE.getHeaderName()));
        }

        return sasSignatureValues;
    }

    /**
     * Returns the SAS (Shared Access Signature) for the blob based on the authentication method.
     * Client secret and instance credentials sign with a user delegation key, other methods use the blob client's credentials.
     */
    String getSasByAuth(BlobClient blobClient, BlobServiceSasSignatureValues sasSignatureValues, AuthMethod authMethod) {
        // Only CLIENT_SECRET and INSTANCE_CREDENTIALS sign with a user delegation key. Every other
        // method, including SAS_TOKEN, signs with the blob client's own credentials.
        return authMethod == AuthMethod.CLIENT_SECRET || authMethod == AuthMethod.INSTANCE_CREDENTIALS ?
                blobClient.generateUserDelegationSas(sasSignatureValues, getUserDelegationKey()) :
                blobClient.generateSas(sasSignatureValues);
    }

    /**
     * Gets or creates a user delegation key, refreshing it if needed.
     * Thread-safe implementation that ensures only one thread creates a new key at a time.
     */
    private UserDelegationKey getUserDelegationKey() {
        // Double-checked locking. The test is repeated inside the lock because another thread may
        // already have replaced the key while this one waited.
        if (userDelegationKey == null || isUserDelegationKeyPastExpiryThreshold()) {
            synchronized (userDelegationKeyLock) {
                if (userDelegationKey == null || isUserDelegationKeyPastExpiryThreshold()) {
                    log.trace("Old key has expired or does not exist, creating a new one");
                    // The new key expires userDelegationTTLMinutes from now.
                    userDelegationKey = serviceClient.getUserDelegationKey(null,
                            OffsetDateTime.now().plusMinutes(userDelegationTTLMinutes));
                }
            }
        }
        return userDelegationKey;
    }

    /**
     * Checks if the current user delegation key has expired or is about to expire based on the configured threshold.
     *
     * @return true if the key has expired or will expire within the threshold period, false otherwise
     */
    private boolean isUserDelegationKeyPastExpiryThreshold() {
        // True when the signed expiry is at or before now plus the threshold. With a 30-minute
        // threshold, a key expiring in 29 or 30 minutes is replaced.
        OffsetDateTime expiryTime = OffsetDateTime.now().plusMinutes(userDelegationExpiryMinutes);
        OffsetDateTime signedExpiry = userDelegationKey.getSignedExpiry();
        return signedExpiry.isBefore(expiryTime) || signedExpiry.isEqual(expiryTime);
    }

    /**
     * Encodes the Xray user header for inclusion in query parameters.
     * If the user is blank or null, returns an empty string.
     *
     * @param xrayUser the Xray user subject
     * @return empty string if user is blank, or encoded query parameter string otherwise
     */
    private String getEncodedXrayUserHeader(String xrayUser) {
        // The leading "&" lets the result be appended directly after the SAS.
        if (StringUtils.isNotBlank(xrayUser)) {
            return "&" + URLEncoder.encode(BinaryElementHeaders.SUBJECT.getHeaderName(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(xrayUser, StandardCharsets.UTF_8);
        }
        return "";
    }
}
