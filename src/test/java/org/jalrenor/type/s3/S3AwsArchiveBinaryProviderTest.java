package org.jalrenor.type.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.storage.common.ArchiveObjectState;
import org.jalrenor.type.ArchiveOperationType;
import org.jalrenor.type.s3.archive.S3AwsArchiveBinaryProviderUtils;
import org.jalrenor.type.s3.record.S3ObjectMetadata;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@code s3-storage-v3-archive} over an S3 provider, against s3proxy behind the front stand-in that does the
 * restores: cold binaries stored as GLACIER, restore requests and the restore states of the warm check.
 */
@ExtendWith(S3Proxy.class)
class S3AwsArchiveBinaryProviderTest {
    private final List<BinaryProviderServices> built = new ArrayList<>();

    @TempDir
    File dir;

    @AfterEach
    void destroyChains() {
        built.forEach(BinaryProviderServices::contextDestroyed);
    }

    private S3AwsArchiveBinaryProvider archive(S3Proxy s3Proxy, String bucket) throws Exception {
        List<String> lines = new ArrayList<>(List.of("chain=archive", "archive.type=s3-storage-v3-archive",
                "archive.provider=s3", "archive.retrievalTier=Bulk", "s3.type=s3-storage-v3"));
        lines.addAll(List.of(s3Proxy.params("s3", s3Proxy.front().getPort(), bucket)));
        BinaryProviderServices services = TestChains.services(TestChains.config(lines.toArray(String[]::new)),
                new File(dir, "data"));
        built.add(services);
        return (S3AwsArchiveBinaryProvider) TestChains.build(services);
    }

    private static BinaryElementRequest request(String sha1, ArchiveOperationType operation) {
        return new BinaryElementRequestImpl(sha1,
                Map.of(BinaryElementHeaders.INVOKE_ARCHIVE_OPERATION.getHeaderName(), operation.name()));
    }

    private static String restoreState(Map<String, String> headers) {
        return headers.get(BinaryElementHeaders.OBJECT_RESTORE_STATE.getHeaderName());
    }

    @Test
    void coldBinaryIsStoredAsGlacierBehindTheLicenceCheck(S3Proxy s3Proxy) throws Exception {
        S3AwsArchiveBinaryProvider archive = archive(s3Proxy, "archive-cold");
        byte[] data = "cold binary".getBytes(StandardCharsets.UTF_8);
        BinaryStream cold = TestChains.stream(data);
        cold.getHeaders().put(BinaryElementHeaders.STORAGE_TYPE.getHeaderName(), "cold");

        assertThrows(IllegalStateException.class, () -> archive.addStream(cold), "the licence refusal");
        assertEquals("GLACIER", cold.getHeaders().get(BinaryElementHeaders.STORAGE_TYPE.getHeaderName()));
        archive.s3BinaryProvider.getS3Service().addStream(cold, data.length);

        String key = archive.s3BinaryProvider.getRelativePath(DigestUtils.sha1Hex(data));
        assertEquals("GLACIER", archive.s3BinaryProvider.getS3Service().getObjectMetadata(key).storageClass());
    }

    @Test
    void restoreIsRequestedThenInProgressThenCompleted(S3Proxy s3Proxy) throws Exception {
        S3AwsArchiveBinaryProvider archive = archive(s3Proxy, "archive-restore");
        byte[] data = "archived binary".getBytes(StandardCharsets.UTF_8);
        BinaryStream cold = TestChains.stream(data);
        cold.getHeaders().put(BinaryElementHeaders.STORAGE_TYPE.getHeaderName(), "GLACIER");
        archive.s3BinaryProvider.getS3Service().addStream(cold, data.length);
        String sha1 = DigestUtils.sha1Hex(data);

        assertEquals(ArchiveObjectState.RESTORE_NOT_INITIATED.getValue(),
                restoreState(archive.exists(request(sha1, ArchiveOperationType.IS_OBJECT_WARM)).getHeaders()));
        for (int i = 0; i < 2; i++) {
            BinaryElementRequest restore = request(sha1, ArchiveOperationType.INITIATE_RESTORE);
            try (InputStream empty = archive.getStream(restore)) {
                assertEquals(-1, empty.read());
            }
            assertEquals(ArchiveObjectState.RESTORE_INITIATED.getValue(), restoreState(restore.response().getHeaders()),
                    "a restore already in progress is asked again without an error");
        }
        assertEquals(ArchiveObjectState.RESTORE_IN_PROGRESS.getValue(),
                restoreState(archive.exists(request(sha1, ArchiveOperationType.IS_OBJECT_WARM)).getHeaders()));

        Thread.sleep(S3Proxy.RESTORE_MILLIS + 200);
        assertEquals(ArchiveObjectState.RESTORE_COMPLETED.getValue(),
                restoreState(archive.exists(request(sha1, ArchiveOperationType.IS_OBJECT_WARM)).getHeaders()));
        assertTrue(archive.exists(new BinaryElementRequestImpl(sha1)).exists());
    }

    @Test
    void warmBinaryAndUnknownStorageClassHaveTheirStates(S3Proxy s3Proxy) throws Exception {
        S3AwsArchiveBinaryProvider archive = archive(s3Proxy, "archive-warm");
        String sha1 = S3AwsBinaryProviderTest.put(archive.s3BinaryProvider, "warm".getBytes(StandardCharsets.UTF_8));
        assertEquals(ArchiveObjectState.RESTORE_COMPLETED.getValue(),
                restoreState(archive.exists(request(sha1, ArchiveOperationType.IS_OBJECT_WARM)).getHeaders()));
        assertThrows(IllegalStateException.class,
                () -> archive.getStream(request(sha1, ArchiveOperationType.INITIATE_RESTORE)),
                "S3 refuses to restore an object that is not archived");

        assertThrows(IllegalArgumentException.class, () -> S3AwsArchiveBinaryProviderUtils.getArchivedObjectState(
                "GLACIER", new S3ObjectMetadata("DEEP_ARCHIVE", null, 1)));
        assertThrows(IllegalArgumentException.class, () -> S3AwsArchiveBinaryProviderUtils.getRetrievalTier("Slow"));
    }
}
