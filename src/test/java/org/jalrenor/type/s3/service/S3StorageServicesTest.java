/*
 * Tests the S3 service layer through a one-provider s3 chain per test, aimed at the front's port
 * of the shared S3Proxy. It checks which service class each setting picks, and that the wrapped
 * service puts, copies, reads, stores with a storage class and deletes. It also checks that a
 * failed presigned upload leaves no temp object, and that checksum routing puts a binary in the
 * bucket of its sha1 prefix. Results are checked by listing buckets with the SDK client straight
 * against s3proxy.
 */
package org.jalrenor.type.s3.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.S3Proxy;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.exception.S3ServiceException;
import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The S3 storage services that the licence-guarded {@code addStream}/{@code getStream} call, for each client kind
 * that {@code awsSdkV2}, {@code awsSdkV2Client} and {@code usePresigning} choose, against s3proxy (through the
 * front stand-in, which answers storage classes as S3 does); and the checksum bucket routing.
 */
@ExtendWith(S3Proxy.class)
class S3StorageServicesTest {
    /**
     * Every chain built by provider() during a test, destroyed after it so the next test starts
     * without them.
     */
    private final List<BinaryProviderServices> built = new ArrayList<>();

    @TempDir
    File dir;

    @AfterEach
    void destroyChains() {
        built.forEach(BinaryProviderServices::contextDestroyed);
    }

    /**
     * The config is the chain s3 of type s3-storage-v3, then the S3 params with the front's port
     * instead of s3proxy's, then the extra lines; every chain of a test uses dir/data as its data
     * folder.
     */
    private S3AwsBinaryProvider provider(S3Proxy s3Proxy, String bucket, String... extra) throws Exception {
        List<String> lines = new ArrayList<>(List.of("chain=s3", "s3.type=s3-storage-v3"));
        lines.addAll(List.of(s3Proxy.params("s3", s3Proxy.front().getPort(), bucket)));
        lines.addAll(List.of(extra));
        BinaryProviderServices services = TestChains.services(TestChains.config(lines.toArray(String[]::new)),
                new File(dir, "data"));
        built.add(services);
        return (S3AwsBinaryProvider) TestChains.build(services);
    }

    private static byte[] read(InputStream in) throws Exception {
        // Closes the stream once it is read, whether reading succeeds or fails.
        try (in) {
            return in.readAllBytes();
        }
    }

    private static List<String> keys(S3Proxy s3Proxy, String bucket) {
        // Goes past the provider to what s3proxy actually holds; keys are sorted so lists compare
        // regardless of listing order.
        return s3Proxy.client().listObjects(bucket).getObjectSummaries().stream().map(S3ObjectSummary::getKey)
                .sorted().toList();
    }

    /**
     * Each row gives the bucket, the extra params joined by ';' and the expected simple class
     * name. The crt row expects the same class as async, and awsSdkV2 with no client kind expects
     * the strategy client.
     */
    @ParameterizedTest
    @CsvSource({
            "svc-v1, '', S3StorageServiceV1Client",
            "svc-presigning, s3.usePresigning=true, S3StorageServiceV1SignedUrl",
            "svc-v2-sync, s3.awsSdkV2=true;s3.awsSdkV2Client=sync, S3StorageServiceV2SyncClient",
            "svc-v2-async, s3.awsSdkV2=true;s3.awsSdkV2Client=async, S3StorageServiceV2AsyncClient",
            "svc-v2-crt, s3.awsSdkV2=true;s3.awsSdkV2Client=crt, S3StorageServiceV2AsyncClient",
            "svc-v2-strategy, s3.awsSdkV2=true, S3StorageServiceV2StrategyClient"})
    void servicePutsCopiesReadsAndDeletes(String bucket, String params, String serviceClass, S3Proxy s3Proxy)
            throws Exception {
        // An empty column must give no lines, since splitting an empty string on ';' would give
        // one empty line.
        S3AwsBinaryProvider provider = provider(s3Proxy, bucket, params.isEmpty() ? new String[0] : params.split(";"));
        // The raw service is built first only so its class can be checked; the rest of the test
        // runs on the wrapped one.
        S3StorageService real = S3StorageServiceFactory.instantiateService(provider);
        assertEquals(serviceClass, real.getClass().getSimpleName());
        S3StorageService service = S3StorageServiceFactory.wrapService(real);
        try {
            byte[] data = ("put by " + bucket).getBytes(StandardCharsets.UTF_8);
            // The path the provider keeps the binary under, from the sha1 of the content.
            // addStream is given only the stream, so finding the binary here shows that it
            // computed the same path.
            String key = provider.getRelativePath(DigestUtils.sha1Hex(data));
            service.addStream(TestChains.stream(data), data.length);
            assertTrue(service.exists(key));
            assertEquals(data.length, service.getObjectMetadata(key).contentLength());
            assertArrayEquals(data, read(service.getStream(key)));
            assertEquals(List.of(key), keys(s3Proxy, bucket), "the temp object of the upload is deleted");

            service.copyObject(new S3CopyObjectRequestRecord(bucket, key, bucket, "copies/" + bucket));
            assertArrayEquals(data, read(service.getStream("copies/" + bucket)));

            File file = new File(dir, bucket + ".bin");
            Files.writeString(file.toPath(), "archived by " + bucket);
            // The STORAGE_TYPE header asks addFile for the GLACIER class, and the metadata read
            // back must report it.
            PreProcessChecksumBinaryStream cold = new PreProcessChecksumBinaryStream(file);
            cold.getHeaders().put(BinaryElementHeaders.STORAGE_TYPE.getHeaderName(), "GLACIER");
            String coldKey = provider.getRelativePath(cold.getSha1());
            service.addFile(cold, coldKey);
            assertEquals("GLACIER", service.getObjectMetadata(coldKey).storageClass());

            assertTrue(service.delete(key));
            assertFalse(service.exists(key));
            // A read after delete must fail with status 404, not give an empty stream.
            assertEquals(404, assertThrows(S3ServiceException.class, () -> read(service.getStream(key)))
                    .getStatusCode());
        } finally {
            // In finally, so a failed assertion still shuts the service down.
            service.shutDown();
        }
    }

    @Test
    void presignedStreamUploadFailsWhenItsCopyFails(S3Proxy s3Proxy) throws Exception {
        // Routing is on with one-character prefixes, but this test creates none of the routed
        // buckets, so the copy of the upload's temp object into its routed bucket fails.
        S3AwsBinaryProvider provider = provider(s3Proxy, "presigned-unrouted", "s3.usePresigning=true",
                "s3.useChecksumBucketRouting=true", "s3.rootFoldersNameLength=1");
        byte[] data = "copied to a bucket not created yet".getBytes(StandardCharsets.UTF_8);
        S3StorageService service = S3StorageServiceFactory.createS3StorageService(provider);
        try {
            // The failed copy must reach the caller as a BinaryStorageException.
            assertThrows(BinaryStorageException.class, () -> service.addStream(TestChains.stream(data), data.length));
        } finally {
            service.shutDown();
        }
        assertEquals(List.of(), keys(s3Proxy, "presigned-unrouted"), "the temp object is deleted");
    }

    @ParameterizedTest
    @CsvSource({"routed-v1, ''", "routed-v2, s3.awsSdkV2=true;s3.awsSdkV2Client=sync"})
    void checksumRoutingPutsBinariesInTheBucketOfTheirPrefix(String bucket, String params, S3Proxy s3Proxy)
            throws Exception {
        // Creates through the SDK each routed bucket for a one-character prefix, e.g. <bucket>-f,
        // before the provider is built.
        for (String name : S3ProviderConfigUtils.getBucketNames(bucket, 1)) {
            s3Proxy.client().createBucket(name);
        }
        List<String> lines = new ArrayList<>(List.of("s3.useChecksumBucketRouting=true", "s3.rootFoldersNameLength=1"));
        if (!params.isEmpty()) {
            lines.addAll(List.of(params.split(";")));
        }
        S3AwsBinaryProvider provider = provider(s3Proxy, bucket, lines.toArray(String[]::new));
        // True here with all routed buckets present; the end of the test removes one.
        assertTrue(provider.doesContainerExist(bucket));

        byte[] data = ("routed by " + bucket).getBytes(StandardCharsets.UTF_8);
        String sha1 = DigestUtils.sha1Hex(data);
        S3StorageService service = S3StorageServiceFactory.createS3StorageService(provider);
        try {
            service.addStream(TestChains.stream(data), data.length);
        } finally {
            service.shutDown();
        }
        // For a sha1 starting with 7, the binary is stored as filestore/7/<sha1> in bucket
        // <bucket>-7, so the key keeps its prefix folder inside the routed bucket.
        assertEquals(List.of("filestore/" + sha1.charAt(0) + "/" + sha1), keys(s3Proxy, bucket + "-" + sha1.charAt(0)));
        assertEquals(List.of(), keys(s3Proxy, bucket), "the temp object went to the base bucket and is gone");
        // The provider's exists finds the binary through the same routing.
        assertTrue(provider.exists(new BinaryElementRequestImpl(sha1)).exists());

        s3Proxy.client().deleteBucket(bucket + "-f");
        assertFalse(provider.doesContainerExist(bucket), "every routed bucket must exist");
    }
}
