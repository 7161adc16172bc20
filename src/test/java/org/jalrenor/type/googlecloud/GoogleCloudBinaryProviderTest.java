/*
 * Checks the Google storage v2 provider, and the archive provider over it, against a local storage
 * server started by the extension. Each test builds a chain from config lines and, where it needs
 * to upload or read, takes an SDK or HTTP client made the same way the provider makes it. Through
 * the provider, exists, delete, collectFiles, the signed URL for internal requests and the
 * multipart calls all work. Adding and reading streams, and signed URLs for outside requests,
 * throw the licence message. Bucket names differ per test, so binaries from one test do not show
 * up in another.
 */
package org.jalrenor.type.googlecloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.common.ArchiveObjectState;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The Google providers and clients against the Google Cloud Storage stand-in. The licence check stays in force, so
 * the tests of uploads and reads call the clients that the guarded methods call.
 */
@ExtendWith(GcsStandInExtension.class)
class GoogleCloudBinaryProviderTest {
    /**
     * Exact message of the IllegalStateException that the licence-guarded calls throw.
     */
    private static final String LICENCE_REFUSAL = "GCS binary provider is supported only with Enterprise license";
    private static final byte[] DATA = "a binary in the bucket".getBytes(StandardCharsets.UTF_8);
    /**
     * Key of DATA, from which its final path in the bucket is derived.
     */
    private static final String SHA1 = DigestUtils.sha1Hex(DATA);

    @TempDir
    File dir;

    /**
     * Each chain has a single gcs provider over the named bucket, with host.mpuEnabled=true always
     * set; the extra lines are appended after these.
     */
    private BinaryProviderBase chain(String bucket, String... params) {
        List<String> lines = new ArrayList<>(List.of("chain=gcs", "gcs.type=google-storage-v2",
                "gcs.bucketName=" + bucket, "host.mpuEnabled=true"));
        lines.addAll(List.of(params));
        return TestChains.build(new File(dir, "data"), lines.toArray(String[]::new));
    }

    /**
     * Final path of a binary: the filestore folder followed by the relative path
     * FilePersistenceHelper builds from the sha1.
     */
    private static String finalPath(String sha1) {
        return "filestore/" + FilePersistenceHelper.getRelativePath(sha1, 2);
    }

    /**
     * The client that the provider would choose, on a storage client made as the provider makes it.
     */
    private static GoogleClient client(GoogleCloudBinaryProvider provider, boolean sdk) {
        // The HTTP client comes from the store's config service and is shared by the storage
        // service and, for the HTTP variant, by the client itself.
        CloseableHttpClient http = provider.getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService()
                .createClosableHttpClient(Map.of(), null, true);
        Storage storage = provider.createService(http);
        // sdk chooses between the SDK-based client and the HTTP client; both are given the
        // provider's bucket.
        return sdk ? new GoogleSdkClient(storage, provider.getBucketName(), 0, 1, false, null) :
                new GoogleHttpClient(storage, http, provider.getBucketName(), 60, provider.getId(), 0, 1, false, null);
    }

    private void put(GoogleClient client, String path, byte[] data) throws Exception {
        File file = Files.createTempFile(dir.toPath(), "gcs", ".bin").toFile();
        Files.write(file.toPath(), data);
        // Uploads a file together with its md5 and no storage class.
        client.addFile(file, path, DigestUtils.md5Hex(data), null);
    }

    private static HttpResponse<byte[]> fetch(HttpRequest.Builder request) throws Exception {
        // The Java HttpClient is closed by try-with-resources once the response is read.
        try (HttpClient http = HttpClient.newHttpClient()) {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        }
    }

    @Test
    void googleStorageV2ChecksDeletesAndRefusesTheLicensedCalls() throws Exception {
        // The files provider is the next one in the chain and holds DATA, while the bucket does
        // not.
        BinaryProviderBase chain = chain("gcs-v2", "gcs.provider=files", "files.type=state-aware",
                "files.binariesDir=" + new File(dir, "files"));
        String absent = DigestUtils.sha1Hex("absent");
        chain.next().addStream(TestChains.stream(DATA));

        assertTrue(((CloudBinaryProvider) chain).doesContainerExist("gcs-v2"));
        assertTrue(chain.isAccessible(Map.of()));
        assertFalse(chain.exists(new BinaryElementRequestImpl(absent)).exists());
        assertTrue(chain.exists(new BinaryElementRequestImpl(SHA1)).exists(), "a miss asks the next provider");
        // Deleting a sha1 that has no object still returns true.
        assertTrue(chain.delete(new BinaryElementRequestImpl(absent)));
        assertEquals(LICENCE_REFUSAL, assertThrows(IllegalStateException.class,
                () -> chain.addStream(TestChains.stream(DATA))).getMessage());
        assertEquals(LICENCE_REFUSAL, assertThrows(IllegalStateException.class,
                () -> chain.getStream(new BinaryElementRequestImpl(absent))).getMessage());
    }

    @Test
    void theBucketIsCreatedAtStartUnlessItIsSaidToExist() {
        // With bucketExists=true the provider does not create the bucket, so it is still absent;
        // building a chain without the flag creates it, and the first provider then sees it.
        CloudBinaryProvider trusting = (CloudBinaryProvider) chain("gcs-said-to-exist", "gcs.bucketExists=true");
        assertFalse(trusting.doesContainerExist("gcs-said-to-exist"));
        chain("gcs-said-to-exist");
        assertTrue(trusting.doesContainerExist("gcs-said-to-exist"));
    }

    @Test
    void googleArchiveStorageKeepsColdBinariesInTheArchiveClass() throws Exception {
        BinaryProviderBase chain = TestChains.build(new File(dir, "data"), "chain=archive",
                "archive.type=google-archive-storage", "archive.provider=gcs", "gcs.type=google-storage-v2",
                "gcs.bucketName=gcs-archive", "gcs.useSdkClient=true");
        GoogleCloudBinaryProvider gcs = (GoogleCloudBinaryProvider) chain.next();
        BinaryStream cold = TestChains.stream(DATA);
        // The storage type header cold is what the archive provider maps to a storage class.
        cold.getBinaryElement().addHeader(BinaryElementHeaders.STORAGE_TYPE, "cold");

        assertThrows(IllegalStateException.class, () -> chain.addStream(cold));
        StorageClass storageClass = gcs.getStorageClassHeader(cold.getHeaders());
        // The class is read from the headers after the refused add and comes out as ARCHIVE.
        assertEquals(StorageClass.ARCHIVE, storageClass);
        // behind the licence check: the direct upload, then the copy to the final path in the class of the header
        GoogleClient client = client(gcs, true);
        // Temp upload path under the _pre_ folder; the copy then writes the final path in the
        // ARCHIVE class.
        String temp = "filestore/_pre_/" + SHA1;
        client.addStream(new ByteArrayInputStream(DATA), temp);
        assertTrue(client.copy(temp, finalPath(SHA1), storageClass));
        // The storage class is read back through the SDK client's storage service.
        assertEquals(StorageClass.ARCHIVE,
                ((GoogleSdkClient) client).getGoogleService().get("gcs-archive", finalPath(SHA1)).getStorageClass());

        // The warm query is answered as restore completed for the archived object; the state is
        // read from the archive provider's own response.
        BinaryProvidersResponseMap warm = chain.exists(new BinaryElementRequestImpl(SHA1,
                new HashMap<>(Map.of(BinaryElementHeaders.INVOKE_ARCHIVE_OPERATION.getHeaderName(), "is_object_warm"))));
        assertTrue(warm.exists());
        assertEquals(ArchiveObjectState.RESTORE_COMPLETED.getValue(), warm.fromProvider("archive").getHeaders()
                .get(BinaryElementHeaders.OBJECT_RESTORE_STATE.getHeaderName()));
    }

    /**
     * Runs once with the SDK client and once with the HTTP client.
     */
    @ParameterizedTest(name = "sdk client {0}")
    @ValueSource(booleans = {true, false})
    void clientsUploadReadCopyAndDeleteBinaries(boolean sdk) throws Exception {
        GoogleCloudBinaryProvider provider = (GoogleCloudBinaryProvider) chain("gcs-clients");
        GoogleClient client = client(provider, sdk);
        // Each variant gets its own temp path, filestore/_pre_/true or filestore/_pre_/false.
        String temp = "filestore/_pre_/" + sdk;

        // addStream returns the md5 hex of the bytes it uploaded.
        assertEquals(DigestUtils.md5Hex(DATA), client.addStream(new ByteArrayInputStream(DATA), temp));
        // The copy to the final path with no storage class succeeds, after which the temp object
        // is deleted.
        assertTrue(client.copy(temp, finalPath(SHA1), null));
        assertTrue(client.delete(temp));
        try (InputStream in = client.getStream(finalPath(SHA1))) {
            assertArrayEquals(DATA, in.readAllBytes());
        }
        assertTrue(provider.exists(new BinaryElementRequestImpl(SHA1)).exists());

        byte[] other = ("a file uploaded with its md5 by the " + sdk).getBytes(StandardCharsets.UTF_8);
        String otherPath = finalPath(DigestUtils.sha1Hex(other));
        File file = Files.createTempFile(dir.toPath(), "gcs", ".bin").toFile();
        Files.write(file.toPath(), other);
        // The file is uploaded with its md5 in the NEARLINE class, and the class is then read
        // back.
        client.addFile(file, otherPath, DigestUtils.md5Hex(other), StorageClass.NEARLINE);
        assertEquals(StorageClass.NEARLINE,
                ((GoogleSdkClient) client).getGoogleService().get("gcs-clients", otherPath).getStorageClass());
        try (InputStream in = client.getStream(otherPath)) {
            assertArrayEquals(other, in.readAllBytes());
        }
        // Deleting through the provider removes the object, after which getStream throws
        // BinaryNotFoundException.
        assertTrue(provider.delete(new BinaryElementRequestImpl(SHA1)));
        assertFalse(client.isExist(finalPath(SHA1)));
        assertThrows(BinaryNotFoundException.class, () -> client.getStream(finalPath(SHA1)));
    }

    @Test
    void aSignedUploadWhoseMd5DoesNotMatchIsRefused() throws Exception {
        GoogleClient client = client((GoogleCloudBinaryProvider) chain("gcs-md5"), false);
        File file = Files.createTempFile(dir.toPath(), "gcs", ".bin").toFile();
        Files.write(file.toPath(), DATA);

        // The given md5 is that of other content, so the upload throws and leaves no object
        // behind.
        assertThrows(BinaryStorageException.class,
                () -> client.addFile(file, finalPath(SHA1), DigestUtils.md5Hex("other"), null));
        assertFalse(client.isExist(finalPath(SHA1)));
        // The same file uploaded with its real md5 succeeds.
        client.addFile(file, finalPath(SHA1), DigestUtils.md5Hex(DATA), null);
        assertTrue(client.isExist(finalPath(SHA1)));
    }

    @Test
    void collectFilesListsTheBinariesOfAFolderWithTheSkipHeaders() throws Exception {
        GoogleCloudBinaryProvider provider = (GoogleCloudBinaryProvider) chain("gcs-collect");
        put(client(provider, false), finalPath(SHA1), DATA);
        String folder = SHA1.substring(0, 2);

        // The folder is the first two characters of the sha1, so it holds exactly the one uploaded
        // binary.
        assertEquals(List.of(SHA1), collect(provider, folder, Map.of()));
        // A null sub directory lists the whole store, which in this bucket is the one binary.
        assertEquals(List.of(SHA1), collect(provider, null, Map.of()), "no sub directory: the whole store");
        // With only one binary in the folder, skipping one leaves none.
        assertEquals(List.of(), collect(provider, folder, Map.of(CloudBinaryProvider.SKIP_BLOBS_COUNT, "1")));
        assertEquals(List.of(), collect(provider, folder, Map.of(CloudBinaryProvider.SKIP_BLOBS_NEWER_THAN_DAYS, "1")));
        assertEquals(List.of(), collect(provider, folder, Map.of(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), "")));
    }

    /**
     * Reads back the BinaryElement objects that collectFiles serialises until EOFException,
     * keeping the listing order.
     */
    private static List<String> collect(GoogleCloudBinaryProvider provider, String subDir, Map<String, String> headers)
            throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            provider.collectFiles(subDir, headers, out);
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
    void signedUrlsCarryTheRequestParametersAndAreRefusedToOutsideRequestsByTheLicence() throws Exception {
        // remoteMemberRedirect and enableSignedUrlRedirect are both set, and the expiry of 120
        // seconds appears in the URL as X-Goog-Expires=120.
        GoogleCloudBinaryProvider v4 = (GoogleCloudBinaryProvider) chain("gcs-signed", "gcs.remoteMemberRedirect=true",
                "gcs.enableSignedUrlRedirect=true", "gcs.signedUrlExpirySeconds=120");
        put(client(v4, false), finalPath(SHA1), DATA);
        // The marker flags the request as internal; the other INTERNAL_SIGNED_URL_ keys lose their
        // prefix and become query parameters, as traceId does, while response-content-type sets
        // the Content-Type of the download.
        Map<String, String> internal = new HashMap<>(Map.of("INTERNAL_SIGNED_URL_MARKER", "true",
                "INTERNAL_SIGNED_URL_traceId", "trace-1", "INTERNAL_SIGNED_URL_response-content-type", "text/plain"));

        SignedUrl url = v4.getSignedUrl(new BinaryElementRequestImpl(SHA1, internal));
        assertEquals(RedirectType.GCS, url.redirectType());
        assertTrue(url.url().contains("X-Goog-Expires=120"), url.url());
        assertTrue(url.url().contains("traceId=trace-1"), url.url());
        // No parameter name keeps the INTERNAL_SIGNED_URL prefix.
        assertFalse(url.url().contains("INTERNAL_SIGNED_URL"), url.url());
        HttpResponse<byte[]> response = fetch(HttpRequest.newBuilder(URI.create(url.url())));
        assertArrayEquals(DATA, response.body());
        assertEquals("text/plain", response.headers().firstValue("Content-Type").orElseThrow());
        // Without the marker the request counts as an outside one, and the licence refuses it.
        assertEquals(LICENCE_REFUSAL, assertThrows(IllegalStateException.class, () -> v4.getSignedUrl(
                new BinaryElementRequestImpl(SHA1, new HashMap<>(Map.of("artifactName", "a.bin"))))).getMessage());

        // Same bucket signed with useSignUrlV2, which gives URLs carrying GoogleAccessId and
        // Signature; the object can be fetched with them.
        GoogleCloudBinaryProvider v2 = (GoogleCloudBinaryProvider) chain("gcs-signed", "gcs.remoteMemberRedirect=true",
                "gcs.useSignUrlV2=true");
        String v2Url = v2.getSignedUrl(new BinaryElementRequestImpl(SHA1, internal)).url();
        assertTrue(v2Url.contains("GoogleAccessId=") && v2Url.contains("Signature="), v2Url);
        assertArrayEquals(DATA, fetch(HttpRequest.newBuilder(URI.create(v2Url))).body());
        // A provider built with none of the redirect flags returns null for the same internal
        // request.
        GoogleCloudBinaryProvider blocked = (GoogleCloudBinaryProvider) chain("gcs-signed");
        assertNull(blocked.getSignedUrl(new BinaryElementRequestImpl(SHA1, internal)));
    }

    @Test
    void multipartUploadCompletesChecksAndMovesTheBinary() throws Exception {
        GoogleCloudBinaryProvider provider = (GoogleCloudBinaryProvider) chain("gcs-mpu",
                "gcs.signedUrlExpirySeconds=60");
        MultipartUploadInitiateResponse upload = provider.initiateMultipartUpload("libs", 5);
        byte[][] parts = {"first part, ".getBytes(StandardCharsets.UTF_8), "last part".getBytes(StandardCharsets.UTF_8)};
        MultipartUploadParameters parameters = MultipartUploadParameters.builder().uploadId(upload.uploadId())
                .traceId("t").repoKey("libs").projectKey("").artifactPath("a.bin").username("u").repoType("local")
                .packageType("generic").originRepoKey("").originProjectKey("").originRepoType("")
                .originPackageType("").build();
        // One signed URL per part number, from 1 to 2, keyed by that number.
        Map<Integer, String> urls = provider.generateUploadUrls(1, 2, upload.path(), parameters);
        for (int part = 1; part <= 2; part++) {
            // Each part is sent with PUT to its own URL and must be answered with 200.
            assertEquals(200, fetch(HttpRequest.newBuilder(URI.create(urls.get(part)))
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(parts[part - 1]))).statusCode());
        }
        // The whole binary is the two parts joined in order, and its sha1 is what completion is
        // given.
        byte[] whole = "first part, last part".getBytes(StandardCharsets.UTF_8);
        String sha1 = DigestUtils.sha1Hex(whole);

        provider.completeMultipartUpload(upload.uploadId(), upload.path(), sha1);
        // Reads the completed object back and reports its sha1, md5 and size, which must match the
        // joined parts; progress reports are ignored.
        MultipartUploadData data = provider.downloadBinaryAfterMultipartUpload(upload.uploadId(), upload.path(),
                percent -> { });
        assertEquals(sha1, data.getSha1());
        assertEquals(DigestUtils.md5Hex(whole), data.getMd5());
        assertEquals(whole.length, data.getSize());
        // Moves the object to the final path of the sha1, after which the provider finds it and
        // the upload path is empty.
        provider.moveObject(upload.path(), sha1, upload.uploadId(), percent -> { });
        assertTrue(provider.exists(new BinaryElementRequestImpl(sha1)).exists());
        assertFalse(client(provider, true).isExist(upload.path()));

        MultipartUploadInitiateResponse aborted = provider.initiateMultipartUpload("libs", 5);
        // After an abort, completing the same upload throws.
        provider.abortMultipartUpload(aborted.uploadId(), aborted.path());
        assertThrows(RuntimeException.class,
                () -> provider.completeMultipartUpload(aborted.uploadId(), aborted.path(), sha1));
    }
}
