package org.jalrenor.type.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.stubs.S3FrontStandIn;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadRequestRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

/**
 * The jobs of {@code s3-storage-v3} through chains built by the factory against s3proxy, behind the licence check
 * where it guards them, and the rules they rest on: the existence cache, the signed URL parameters, the multipart
 * checksum check.
 */
@ExtendWith(S3Proxy.class)
class S3AwsBinaryProviderTest {
    private static final String LICENCE_REFUSAL = "S3 binary provider is supported only with HA license";
    private final HttpClient http = HttpClient.newHttpClient();
    private final List<BinaryProviderServices> built = new ArrayList<>();

    @TempDir
    File dir;

    @AfterEach
    void destroyChains() {
        built.forEach(BinaryProviderServices::contextDestroyed);
    }

    private S3AwsBinaryProvider chain(S3Proxy s3Proxy, String bucket, String... extra) {
        List<String> lines = new ArrayList<>(List.of("chain=s3", "s3.type=s3-storage-v3"));
        lines.addAll(List.of(s3Proxy.params("s3", bucket)));
        lines.addAll(List.of(extra));
        BinaryProviderServices services = TestChains.services(TestChains.config(lines.toArray(String[]::new)),
                new File(dir, "data"));
        built.add(services);
        return (S3AwsBinaryProvider) TestChains.build(services);
    }

    /**
     * Puts a binary in the bucket as the guarded {@code addStream} would, through the provider's storage service.
     */
    static String put(S3AwsBinaryProvider provider, byte[] data) {
        provider.getS3Service().addStream(TestChains.stream(data), data.length);
        return DigestUtils.sha1Hex(data);
    }

    private HttpResponse<byte[]> fetch(String url) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void jobsOfTheChain(S3Proxy s3Proxy) throws Exception {
        S3AwsBinaryProvider s3 = chain(s3Proxy, "jobs", "s3.provider=fs", "fs.type=state-aware",
                "fs.binariesDir=" + new File(dir, "fs"));
        assertTrue(s3Proxy.client().doesBucketExistV2("jobs"), "the bucket is created at start");
        assertTrue(s3.isAccessible(Map.of()));
        assertEquals(Long.MAX_VALUE / 1024, s3.getStorageInfo().getFreeSpace());

        byte[] data = "in the bucket".getBytes(StandardCharsets.UTF_8);
        String sha1 = DigestUtils.sha1Hex(data);
        assertFalse(s3.exists(new BinaryElementRequestImpl(sha1)).exists());
        put(s3, data);
        assertTrue(s3.exists(new BinaryElementRequestImpl(sha1)).exists());
        assertTrue(s3Proxy.client().doesObjectExist("jobs", "filestore/" + sha1.substring(0, 2) + "/" + sha1));

        byte[] onlyInNext = "only in the next provider".getBytes(StandardCharsets.UTF_8);
        String nextSha1 = s3.next().addStream(TestChains.stream(onlyInNext)).getSha1();
        BinaryProvidersResponseMap response = s3.exists(new BinaryElementRequestImpl(nextSha1));
        assertTrue(response.exists());
        assertEquals(Map.of("s3", BinaryElementState.NOT_PRESENT, "fs", BinaryElementState.PRESENT),
                response.getStates());

        assertEquals(LICENCE_REFUSAL, assertThrows(IllegalStateException.class,
                () -> s3.addStream(TestChains.stream(data))).getMessage());
        assertEquals(LICENCE_REFUSAL, assertThrows(IllegalStateException.class,
                () -> s3.getStream(new BinaryElementRequestImpl(sha1))).getMessage());

        assertTrue(s3.delete(new BinaryElementRequestImpl(sha1)));
        assertFalse(s3.exists(new BinaryElementRequestImpl(sha1)).exists());
    }

    @Test
    void bucketIsNotCreatedWhenSkipped(S3Proxy s3Proxy) {
        chain(s3Proxy, "skipped", "s3.skipBucketCreation=true");
        assertFalse(s3Proxy.client().doesBucketExistV2("skipped"));
    }

    @Test
    void collectFilesListsTheBinariesOfTheBucket(S3Proxy s3Proxy) throws Exception {
        S3AwsBinaryProvider s3 = chain(s3Proxy, "listed");
        List<String> sha1s = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            sha1s.add(put(s3, ("binary " + i).getBytes(StandardCharsets.UTF_8)));
        }
        s3Proxy.client().putObject("listed", "filestore/_uploads/not-a-binary", "temp");

        assertEquals(sha1s.stream().sorted().toList(), collect(s3, Map.of()).stream().sorted().toList());
        assertEquals(2, collect(s3, Map.of(CloudBinaryProvider.SKIP_BLOBS_COUNT, "1")).size());
        assertEquals(List.of(), collect(s3, Map.of(CloudBinaryProvider.SKIP_BLOBS_NEWER_THAN_DAYS, "1")));
        assertEquals(List.of(), collect(s3, Map.of(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), "true")));
    }

    private static List<String> collect(S3AwsBinaryProvider s3, Map<String, String> headers) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            s3.collectFiles(null, headers, out);
        }
        List<String> sha1s = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            while (true) {
                sha1s.add(((BinaryElement) in.readObject()).getSha1());
            }
        } catch (EOFException end) {
            return sha1s;
        }
    }

    @Test
    void existenceCacheAnswersRedirectsUntilTheBinaryIsDeleted(S3Proxy s3Proxy) {
        S3AwsBinaryProvider s3 = chain(s3Proxy, "cached", "s3.enableSignedUrlRedirect=true");
        String sha1 = put(s3, "cached".getBytes(StandardCharsets.UTF_8));
        String key = s3.getRelativePath(sha1);
        Map<String, String> headers = Map.of(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName(), "a.txt");

        assertTrue(s3.exists(new BinaryElementRequestImpl(sha1)).exists());
        s3Proxy.client().deleteObject("cached", key);
        assertNotNull(s3.getSignedUrl(new BinaryElementRequestImpl(sha1, headers)), "known from the cache");

        s3.delete(new BinaryElementRequestImpl(sha1));
        assertNull(s3.getSignedUrl(new BinaryElementRequestImpl(sha1, headers)), "asked again after the delete");
    }

    @Test
    void s3SignedUrlIsFetchedByAPlainClient(S3Proxy s3Proxy) throws Exception {
        S3AwsBinaryProvider s3 = chain(s3Proxy, "signed", "s3.enableSignedUrlRedirect=true");
        byte[] data = "signed download".getBytes(StandardCharsets.UTF_8);
        String sha1 = put(s3, data);
        Map<String, String> headers = Map.of(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName(), "report.txt",
                BinaryElementHeaders.CONTENT_TYPE.getHeaderName(), "text/plain",
                BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), "libs");

        SignedUrl signedUrl = s3.getSignedUrl(new BinaryElementRequestImpl(sha1, headers));
        assertEquals(RedirectType.S3, signedUrl.redirectType());
        assertTrue(signedUrl.url().contains("repoKey=libs"), signedUrl.url());
        HttpResponse<byte[]> response = fetch(signedUrl.url());
        assertEquals(200, response.statusCode());
        assertArrayEquals(data, response.body());
        assertEquals("attachment;filename=\"report.txt\"",
                response.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals("text/plain", response.headers().firstValue("Content-Type").orElse(null));
    }

    @Test
    void signedUrlNeedsRedirectsAPositiveExpiryAndAFileName(S3Proxy s3Proxy) {
        Map<String, String> named = Map.of(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName(), "a.txt");
        S3AwsBinaryProvider noRedirects = chain(s3Proxy, "no-redirects");
        String sha1 = put(noRedirects, "a".getBytes(StandardCharsets.UTF_8));
        assertNull(noRedirects.getSignedUrl(new BinaryElementRequestImpl(sha1, named)));

        S3AwsBinaryProvider noExpiry = chain(s3Proxy, "no-expiry", "s3.enableSignedUrlRedirect=true",
                "s3.signedUrlExpirySeconds=0");
        assertNull(noExpiry.getSignedUrl(new BinaryElementRequestImpl(put(noExpiry, "b".getBytes()), named)));

        S3AwsBinaryProvider unnamed = chain(s3Proxy, "unnamed", "s3.enableSignedUrlRedirect=true");
        assertNull(unnamed.getSignedUrl(new BinaryElementRequestImpl(put(unnamed, "c".getBytes()), Map.of())));
    }

    @Test
    void cloudFrontSignedUrlIsServedByTheDistributionStandIn(S3Proxy s3Proxy) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        S3FrontStandIn front = s3Proxy.front();
        front.withCloudFront("K2TESTKEYPAIR", keys.getPublic(), "cdn");
        String privateKeyPem = "-----BEGIN PRIVATE KEY-----\n" +
                Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
        S3AwsBinaryProvider s3 = chain(s3Proxy, "cdn", "s3.enableSignedUrlRedirect=true",
                "s3.cloudFrontDomainName=127.0.0.1:" + front.getPort(), "s3.cloudFrontKeyPairId=K2TESTKEYPAIR",
                "s3.cloudFrontPrivateKey=" + privateKeyPem, "s3.httpsOnly=false", "s3.cloudFrontFileSizeLimit=1KB");
        byte[] data = "served by the distribution".getBytes(StandardCharsets.UTF_8);
        String sha1 = put(s3, data);
        Map<String, String> headers = new HashMap<>();
        for (BinaryElementHeaders header : List.of(BinaryElementHeaders.CONTENT_TYPE, BinaryElementHeaders.ARTIFACT_PATH,
                BinaryElementHeaders.USERNAME, BinaryElementHeaders.REPO_TYPE, BinaryElementHeaders.PACKAGE_TYPE,
                BinaryElementHeaders.ORIGIN_REPOSITORY_KEY, BinaryElementHeaders.ORIGIN_PROJECT_KEY,
                BinaryElementHeaders.ORIGIN_REPO_TYPE, BinaryElementHeaders.ORIGIN_PACKAGE_TYPE)) {
            headers.put(header.getHeaderName(), "x");
        }
        headers.put(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName(), "cdn.txt");
        headers.put(BinaryElementHeaders.SIGN_URL_TYPE.getHeaderName(), RedirectType.CLOUD_FRONT.name());

        SignedUrl signedUrl = s3.getSignedUrl(new BinaryElementRequestImpl(sha1, null, null, data.length, headers));
        assertEquals(RedirectType.CLOUD_FRONT, signedUrl.redirectType());
        assertTrue(signedUrl.url().contains("Key-Pair-Id=K2TESTKEYPAIR"), signedUrl.url());
        HttpResponse<byte[]> response = fetch(signedUrl.url());
        assertEquals(200, response.statusCode());
        assertArrayEquals(data, response.body());
        assertEquals(403, fetch(signedUrl.url().replace("Signature=", "Signature=A")).statusCode());

        SignedUrl tooLarge = s3.getSignedUrl(new BinaryElementRequestImpl(sha1, null, null, 2048, headers));
        assertEquals(RedirectType.S3, tooLarge.redirectType(), "above cloudFrontFileSizeLimit S3 serves it");
    }

    /**
     * The async client reads the completed upload back part by part, which the front serves for s3proxy.
     */
    @ParameterizedTest
    @CsvSource({"mpu, false", "mpu-async, true"})
    void multipartUploadIsCompletedCheckedAndMoved(String bucket, boolean async, S3Proxy s3Proxy) throws Exception {
        S3AwsBinaryProvider s3 = async ? chain(s3Proxy, bucket, "s3.awsSdkV2=true", "s3.awsSdkV2Client=async",
                "s3.port=" + s3Proxy.front().getPort()) : chain(s3Proxy, bucket);
        byte[] data = new byte[5 * 1024 * 1024 + 10];
        data[data.length - 1] = 1;
        String sha1 = DigestUtils.sha1Hex(data);

        MultipartUploadInitiateResponse upload = s3.initiateMultipartUpload("libs", 5);
        assertTrue(upload.path().startsWith("filestore/_uploads/"), upload.path());
        Map<Integer, String> urls = s3.generateUploadUrls(1, 2, upload.path(),
                MultipartUploadParameters.builder().uploadId(upload.uploadId()).build());
        for (int part = 1; part <= 2; part++) {
            int from = (part - 1) * 5 * 1024 * 1024;
            assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(urls.get(part)))
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(data, from, Math.min(data.length - from,
                            5 * 1024 * 1024))).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        }

        s3.completeMultipartUpload(upload.uploadId(), upload.path(), sha1);
        MultipartUploadData uploaded = s3.downloadBinaryAfterMultipartUpload(upload.uploadId(), upload.path(),
                percent -> { });
        assertEquals(sha1, uploaded.getSha1());
        assertEquals(DigestUtils.sha256Hex(data), uploaded.getSha2());
        assertEquals(data.length, uploaded.getSize());
        s3.moveObject(upload.path(), sha1, upload.uploadId(), percent -> { });
        assertTrue(s3.exists(new BinaryElementRequestImpl(sha1)).exists());
        assertFalse(s3Proxy.client().doesObjectExist(bucket, upload.path()), "the temp object is deleted");
    }

    @Test
    void multipartUploadReportsTheSha1OfWhatWasUploaded(S3Proxy s3Proxy) throws Exception {
        S3AwsBinaryProvider s3 = chain(s3Proxy, "mpu-check");
        byte[] data = "not what the client claims".getBytes(StandardCharsets.UTF_8);
        String claimed = DigestUtils.sha1Hex("something else");
        MultipartUploadInitiateResponse upload = s3.initiateMultipartUpload("libs", 5);
        String url = s3.generateUploadUrl(upload.path(),
                MultipartUploadParameters.builder().uploadId(upload.uploadId()).partNumber(1).build());
        http.send(HttpRequest.newBuilder(URI.create(url)).PUT(HttpRequest.BodyPublishers.ofByteArray(data)).build(),
                HttpResponse.BodyHandlers.discarding());

        s3.completeMultipartUpload(upload.uploadId(), upload.path(), claimed);
        MultipartUploadData uploaded = s3.downloadBinaryAfterMultipartUpload(upload.uploadId(), upload.path(),
                percent -> { });
        assertNotEquals(claimed, uploaded.getSha1(), "the host refuses the upload on this mismatch");
        s3.cleanupTempPath(upload.path());
        assertFalse(s3Proxy.client().doesObjectExist("mpu-check", upload.path()));
        assertFalse(s3.exists(new BinaryElementRequestImpl(claimed)).exists());
    }

    @Test
    void multipartUploadOfTheV2ClientsAsksForKmsEncryptionWhenConfigured() {
        for (String sseKmsId : List.of("true", "key-1")) {
            CreateMultipartUploadRequest request = new S3InitiateMultipartUploadRequestRecord("kms", "k", sseKmsId)
                    .toCreateMultipartUploadRequest();
            assertEquals(ServerSideEncryption.AWS_KMS, request.serverSideEncryption());
            assertEquals(sseKmsId.equals("true") ? null : sseKmsId, request.ssekmsKeyId());
        }
    }

    @Test
    void abortedOrUnsignableMultipartUploadIsRefused(S3Proxy s3Proxy) {
        S3AwsBinaryProvider s3 = chain(s3Proxy, "mpu-abort", "s3.multipartUploadUrlExpirySeconds=0");
        MultipartUploadInitiateResponse upload = s3.initiateMultipartUpload("libs", 5);
        MultipartUploadParameters parameters = MultipartUploadParameters.builder().uploadId(upload.uploadId())
                .partNumber(1).build();
        assertThrows(MultipartUploadException.class, () -> s3.generateUploadUrl(upload.path(), parameters));
        assertThrows(MultipartUploadException.class, () -> s3.initiateMultipartUpload("libs", 4));

        s3.abortMultipartUpload(upload.uploadId(), upload.path());
        assertThrows(MultipartUploadException.class,
                () -> s3.completeMultipartUpload(upload.uploadId(), upload.path(), DigestUtils.sha1Hex("x")));
    }
}
