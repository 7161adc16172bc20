/*
 * Produces download URLs for stored S3 objects, choosing per request between a CloudFront URL
 * signed with an RSA key and a presigned URL from the S3 storage service. The constructor decides
 * once whether CloudFront can be used: this needs a domain, key pair id and PEM private key, and
 * the key is parsed up front. getSignedUrl then chooses a path from the redirect type, the content
 * length and the AOL supplier. The S3 path picks a bucket from the object path and returns null
 * when the configured expiry is rejected. The CloudFront path builds a query string of response
 * overrides and request metadata, then signs the whole URL with a canned policy.
 */
package org.jalrenor.type.s3.service;

import com.amazonaws.Protocol;
import com.amazonaws.services.cloudfront.CloudFrontUrlSigner;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.s3.PresignRequestGenerator;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.record.S3GeneratePresignedUrlRequestRecord;
import org.jalrenor.type.s3.record.S3InternalPresignedUrlRequestGenerator;
import org.jalrenor.type.s3.service.resolver.BucketResolver;
import org.jalrenor.type.s3.service.resolver.BucketResolverFactory;
import org.joda.time.DateTime;
import org.springframework.util.StreamUtils;

/**
 * This class is responsible for providing the Signed URL for S3 objects.
 */
@Slf4j
public class S3SignedUrlRedirectService {

    static {
        // Register the BouncyCastle security provider
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Set only by buildPrivateKey, so it stays null when CloudFront is not configured; the
     * CloudFront path is taken only when it was set.
     */
    private PrivateKey privateKey;
    private final S3StorageService s3StorageService;
    private final BucketResolver bucketResolver;
    private final String providerId;
    private final String cloudFrontKeyPairId;
    private final int signedUrlExpirySeconds;
    /**
     * Content length at or above this sends a CloudFront request to S3 instead; the constructor
     * maps zero or negative input to Long.MAX_VALUE.
     */
    private final long cloudFrontFileSizeLimit;
    /**
     * Queried on every call rather than once, so the AOL decision can change between requests; a
     * null result counts as false.
     */
    private final Supplier<Boolean> isAolSupplier;
    /**
     * Fixed by the constructor and read by getSignedUrl to choose between the CloudFront and S3
     * paths.
     */
    boolean isCloudFrontConfigured;
    /**
     * Holds the bare domain as passed in, then is replaced by the scheme-prefixed form when
     * CloudFront is configured, so getCloudFrontSignedUrl can append "/" and the path directly.
     */
    private String cloudFrontDomainName;

    /**
     * Creates a new S3 Signed Url Redirect Service
     *  @param s3StorageService            The S3 Client to use
     * @param providerId                  The id of the S3 storage service
     * @param bucketName                  The base S3 bucket name
     * @param useChecksumBucketRouting    If bucket routing based on checksum is enabled
     * @param folderPrefixLength          The folder prefix length to use to split the bucket routing, if bucket routing is enabled
     * @param cloudFrontDomainName        The CloudFront domain name
     * @param cloudFrontKeyPairId         The CloudFront keyPairId used to generate the signed url
     * @param cloudFrontPrivateKey        The private key used to generate the signed url
     * @param httpsOnly                   Indicates if HTTPS protocol should be used in the pre-signed URLs.
     * @param signedUrlExpirySeconds      The expiry time of the signed URL in seconds.
     * @param cloudFrontFileSizeLimit     The CloudFront file size limit in bytes.
     * @param isAolSupplier               The AOL check
     */
    public S3SignedUrlRedirectService(S3StorageService s3StorageService, String providerId, String bucketName,
                                      boolean useChecksumBucketRouting, int folderPrefixLength,
                                      @Nullable String cloudFrontDomainName,
                                      @Nullable String cloudFrontKeyPairId,
                                      @Nullable String cloudFrontPrivateKey,
                                      boolean httpsOnly,
                                      int signedUrlExpirySeconds,
                                      long cloudFrontFileSizeLimit,
                                      Supplier<Boolean> isAolSupplier) {
        this.s3StorageService = s3StorageService;
        this.providerId = providerId;
        this.cloudFrontDomainName = cloudFrontDomainName;
        this.cloudFrontKeyPairId = cloudFrontKeyPairId;
        this.signedUrlExpirySeconds = signedUrlExpirySeconds;

        // A non-positive limit means no size limit: with Long.MAX_VALUE the size check can never
        // send a request to S3.
        this.cloudFrontFileSizeLimit = cloudFrontFileSizeLimit > 0 ? cloudFrontFileSizeLimit : Long.MAX_VALUE;
        this.isAolSupplier = isAolSupplier;
        // Both S3 paths use this resolver to map an object path to its bucket, optionally split by
        // checksum prefix.
        bucketResolver = BucketResolverFactory.createBucketResolver(bucketName, useChecksumBucketRouting, folderPrefixLength);

        // If the user provided keys for to use cloudfront, use it.
        // Otherwise, use the S3 classic (signed_url flow using s3Client)
        if (isCloudFrontConfigured(cloudFrontDomainName, cloudFrontKeyPairId, cloudFrontPrivateKey)) {
            log.debug("Signed URL enabled using CloudFront");

            // The scheme is added here once, so a bare domain becomes scheme plus "://" plus
            // domain and every CloudFront URL uses the same protocol.
            this.cloudFrontDomainName = (httpsOnly ? Protocol.HTTPS.toString() : Protocol.HTTP.toString()) + "://" + cloudFrontDomainName;
            log.debug("CloudFront domain name: {}", cloudFrontDomainName);
            // Any failure to parse the key surfaces as IllegalArgumentException, so the service
            // cannot be built with a half-working CloudFront setup.
            buildPrivateKey(cloudFrontPrivateKey);
            isCloudFrontConfigured = true;
        } else {
            log.debug("Signed URL enabled using S3 client");
            isCloudFrontConfigured = false;
        }
    }


    private boolean isCloudFrontConfigured(@Nullable String cloudFrontDomainName,
                                           @Nullable String cloudFrontKeyPairId,
                                           @Nullable String cloudFrontPrivateKey) {
        // All three values must be non-blank; if any one is missing or whitespace, the service
        // falls back to S3 presigning for every request.
        return StringUtils.isNotBlank(cloudFrontDomainName) && StringUtils.isNotBlank(cloudFrontKeyPairId) && StringUtils.isNotBlank(cloudFrontPrivateKey);
    }

    private void buildPrivateKey(String  cloudFrontPrivateKey) {
        // Wraps the PEM text in a stream so it can be fed to convertRsaPemToDer.
        try (InputStream privateKeyStream = IOUtils.toInputStream(cloudFrontPrivateKey, StandardCharsets.UTF_8)) {
            byte[] derPrivateKeyBytes = convertRsaPemToDer(privateKeyStream);
            PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(derPrivateKeyBytes);
            // PKCS8EncodedKeySpec expects a PKCS#8 body, so a key in another encoding fails in
            // generatePrivate and lands in the catch below.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(privSpec);
        } catch (Exception exp) {
            log.error("Failed to read CloudFront private key", exp);
            // The cause is logged on the previous line; the thrown exception carries only the
            // message.
            throw new IllegalArgumentException("Failed to read CloudFront private key");
        }
    }

    /**
     * Returns null only when the S3 path rejects the configured expiry; the CloudFront path always
     * returns a URL or throws.
     */
    @Nullable
    public SignedUrl getSignedUrl(SignedUrlParameters parameters) {
        log.trace("CloudFront: {} , Aol: {}, Type: {}", isCloudFrontConfigured, isAol(), parameters.getRedirectType());
        // Case (1) we do not have CF configured, and the redirect type is CloudFront => Use S3
        if (!isCloudFrontConfigured && parameters.getRedirectType() == RedirectType.CLOUD_FRONT && !isAol()) {
            return getS3SignedUrl(parameters);
        }
        // Case (2) CF is configured, we check the requirements are fulfilled
        if (isCloudFrontConfigured) {
            switch (parameters.getRedirectType()) {
                case CLOUD_FRONT:
                    // check file size is below it's expected limit for CF
                    if (parameters.getContentLength() >= cloudFrontFileSizeLimit) {
                        log.info(
                                "File size {} of {} is too large for CloudFront, using S3 instead",
                                parameters.getContentLength(),
                                parameters.getFilename());
                        return getS3SignedUrl(parameters);
                    }
                    if (isAol()) {
                        // Strips everything up to and including the first '/', so "repo/a/b.jar"
                        // becomes "a/b.jar"; toBuilder keeps all other parameters unchanged.
                        final String correctedPath = removeUntil(parameters.getPath(), '/', true);
                        final SignedUrlParameters correctedParameters = parameters.toBuilder().path(correctedPath).build();
                        return getCloudFrontSignedUrl(correctedParameters);
                    }
                    return getCloudFrontSignedUrl(parameters);
                case DIRECT:
                    // DIRECT is rejected only when CloudFront is configured; without CloudFront a
                    // DIRECT request goes to the S3 branch.
                    throw new IllegalArgumentException(
                            "Cannot create signUrl for a DIRECT redirect type. this method shouldn't be called with this param");
                default:
                    // Any type other than CLOUD_FRONT and DIRECT is served by S3 presigning, even
                    // with CloudFront configured.
                    return getS3SignedUrl(parameters);
            }
            // Case (3) CF is NOT configured. In this case, use S3
        } else {
            return getS3SignedUrl(parameters);
        }
    }

    private boolean isAol() {
        return Boolean.TRUE.equals(isAolSupplier.get());
    }

    @Nullable
    private SignedUrl getS3SignedUrl(SignedUrlParameters parameters) {
        // The bucket comes from the full object path, which is also used as the key of the
        // presigned request.
        String bucketForBinary = bucketResolver.resolve(parameters.getPath());
        S3GeneratePresignedUrlRequestRecord preSignedUrlRequest = new S3GeneratePresignedUrlRequestRecord(bucketForBinary, parameters.getPath(), signedUrlExpirySeconds, parameters);

        return getS3SignedUrl(preSignedUrlRequest);
    }

    @Nullable
    public SignedUrl getInternalSignedUrl(@NonNull String path, @NonNull Map<String, String> signedUrlParams) {
        String bucketForBinary = bucketResolver.resolve(path);
        S3InternalPresignedUrlRequestGenerator preSignedUrlRequest = new S3InternalPresignedUrlRequestGenerator(bucketForBinary, path, signedUrlExpirySeconds, signedUrlParams);
        return getS3SignedUrl(preSignedUrlRequest);
    }

    @Nullable
    private SignedUrl getS3SignedUrl(PresignRequestGenerator preSignedUrlRequest) {
        // A rejected expiry makes this method, and so both public entry points, return null
        // instead of a URL.
        if (!CommonCloudProviderMethods.isSignedUrlExpiryValid(signedUrlExpirySeconds, providerId)) {
            return null;
        }

        URL url = s3StorageService.generatePresignedUrl(preSignedUrlRequest);
        return new SignedUrl(url.toExternalForm(), RedirectType.S3);
    }

    private SignedUrl getCloudFrontSignedUrl(SignedUrlParameters parameters) {
        // The expiry is counted from the moment of signing, so each URL is valid for
        // signedUrlExpirySeconds after it was built.
        Date expirationDate = DateTime.now().plusSeconds(signedUrlExpirySeconds).toDate();
        String resourceUrl = cloudFrontDomainName + "/" + parameters.getPath();
        // The query string is part of the URL that the canned policy signs, so every parameter
        // added below is covered by the signature and cannot be altered by the client.
        String params = "?response-content-type=" + URLEncoder.encode(parameters.getContentType(), StandardCharsets.UTF_8);
        if (!parameters.isSkipContentDisposition()) {
            params += "&response-content-disposition=" + getCloudFrontContentDisposition(parameters.getFilename());
        }
        if (StringUtils.isNotBlank(parameters.getXrayUserName())) {
            params += "&" + BinaryElementHeaders.SUBJECT.getHeaderName() + "=" +
                    URLEncoder.encode(parameters.getXrayUserName(), StandardCharsets.UTF_8);
        }

        params += "&" + BinaryElementHeaders.TRACE_ID.getHeaderName() + "=" + parameters.getTraceId();
        params += "&" + BinaryElementHeaders.REPOSITORY_KEY.getHeaderName() + "=" + parameters.getRepoKey();
        params += "&" + BinaryElementHeaders.PROJECT_KEY.getHeaderName() + "=" + parameters.getProjectKey();
        params += "&" + BinaryElementHeaders.ARTIFACT_PATH.getHeaderName() + "=" +
                URLEncoder.encode(parameters.getArtifactPath(), StandardCharsets.UTF_8).replace("+", "%20");
        params += "&" + BinaryElementHeaders.USERNAME.getHeaderName() + "=" +
                URLEncoder.encode(parameters.getUsername(), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.REPO_TYPE.getHeaderName() + "=" +
                URLEncoder.encode(parameters.getRepoType(), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.PACKAGE_TYPE.getHeaderName() + "=" +
                URLEncoder.encode(parameters.getPackageType(), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName() + "=" +
                URLEncoder.encode(parameters.getOriginRepoKey(), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName() + "=" +
                URLEncoder.encode(parameters.getOriginProjectKey(), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName() + "=" +
                URLEncoder.encode(parameters.getOriginRepoType(), StandardCharsets.UTF_8);
        params += "&" + BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName() + "=" +
                URLEncoder.encode(parameters.getOriginPackageType(), StandardCharsets.UTF_8);
        resourceUrl += params;
        // The canned policy signs the complete resource URL, query string included, with the key
        // pair id and the parsed private key, and adds the expiry and signature to the URL.
        String signedUrlValue = CloudFrontUrlSigner.getSignedURLWithCannedPolicy(resourceUrl, cloudFrontKeyPairId, privateKey, expirationDate);
        return new SignedUrl(signedUrlValue, RedirectType.CLOUD_FRONT);
    }

    private String getCloudFrontContentDisposition(String artifactName) {
        // Encoded the same way as the artifact path, with '+' replaced by "%20", so spaces in the
        // file name survive as spaces in the header CloudFront returns.
        return URLEncoder.encode(CommonCloudProviderMethods.getContentDisposition(artifactName),
                StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * When the character is absent, indexOf gives -1 and the step is 1, so substring(0) returns
     * the whole string trimmed whatever inclusive says; for "a/b" with inclusive false the result
     * is "/b".
     */
    public String removeUntil(@NonNull String string, char untilChar, boolean inclusive) {
        final int index = string.indexOf(untilChar);
        final int step = inclusive ? 1 : (index == -1 ? 1 : 0);
        final String output = string.substring(index + step);
        return output.trim();
    }

    /**
     * Convert RSA file into DER file.
     *
     * @param is The file input stream.
     * @return DER representation (byte array).
     */
    private byte[] convertRsaPemToDer(InputStream is) throws IOException {
        String pemData = StreamUtils.copyToString(is, StandardCharsets.UTF_8);
        // Takes the first line as the BEGIN header, so the PEM text must start with it and have no
        // leading blank line.
        int headerEndOffset = pemData.indexOf('\n');
        int footerStartOffset = pemData.indexOf("-----END");
        // Keeps the text from after the header line up to the character before "-----END", which
        // drops the newline before the footer; the inner line breaks that remain are ignored by
        // the Commons Codec decoder.
        String strippedPemData = pemData.substring(headerEndOffset + 1, footerStartOffset - 1);
        return Base64.decodeBase64(strippedPemData.getBytes(StandardCharsets.UTF_8));
    }
}
