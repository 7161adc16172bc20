/*
 * Tests the v1 Azure Blob Storage provider against the shared Azurite server, with each test in a
 * container of its own named from a random UUID. Through the chain it checks container creation,
 * exists with fallback to the next state-aware file provider, and delete, and that addStream and
 * getStream are refused with REFUSAL. The upload steps behind addStream are reached by reflection
 * through call. Their results are checked directly in the container through the Azure storage SDK,
 * with a reference built from the provider's own setConnection.
 */
package org.jalrenor.type.azureblobstorage.v1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.azure.storage.blob.BlockListingFilter;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.type.azureblobstorage.Azurite;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(Azurite.class)
class AzureBlobStorageBinaryProviderTest {
    /**
     * The exact message both addStream and getStream are expected to throw.
     */
    private static final String REFUSAL = "Azure Blob Storage binary provider is supported only with HA license";

    @TempDir
    File dir;

    /**
     * httpsOnly=http matches Azurite's plain-http endpoint, and azure.provider=file names the
     * state-aware provider that comes next in the chain.
     */
    private BinaryProviderBase chain(Azurite azurite, String container, String... extra) {
        String[] lines = {"chain=azure", "azure.type=azure-blob-storage", "azure.containerName=" + container,
                "azure.httpsOnly=http", "azure.provider=file", "file.type=state-aware",
                "file.binariesDir=" + new File(dir, "files")};
        return TestChains.build(new File(dir, "data"), ArrayUtils.addAll(ArrayUtils.addAll(lines,
                azurite.params("azure")), extra));
    }

    /**
     * The connection string combines the development account, its key and Azurite's blob endpoint,
     * and setConnection turns it into the client that gives the container reference.
     */
    private static CloudBlobContainer container(Azurite azurite, AzureBlobStorageBinaryProvider azure, String name)
            throws Exception {
        return azure.setConnection("DefaultEndpointsProtocol=http;AccountName=" + Azurite.ACCOUNT + ";AccountKey=" +
                Azurite.KEY + ";BlobEndpoint=" + azurite.endpoint() + ";").getContainerReference(name);
    }

    /**
     * The blob name the provider uses for a sha1: under filestore, in a folder named after the
     * first two hex characters.
     */
    private static String path(String sha1) {
        return "filestore/" + sha1.substring(0, 2) + "/" + sha1;
    }

    /**
     * Calls a private method of the provider: the upload steps that its guarded addStream calls.
     */
    private static void call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod looks at the runtime class only, so the method must be declared by
        // that class itself and not by a superclass.
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets assertThrows see the provider's own exception type instead
            // of the reflection wrapper.
            throw (Exception) e.getCause();
        }
    }

    @Test
    void chainChecksDeletesAndRefusesReadsAndWrites(Azurite azurite) throws Exception {
        // The random name keeps this test's blobs apart from other tests on the shared in-memory
        // server.
        String name = "v1-" + UUID.randomUUID();
        BinaryProviderBase chain = chain(azurite, name);
        AzureBlobStorageBinaryProvider azure = (AzureBlobStorageBinaryProvider) chain;
        CloudBlobContainer container = container(azurite, azure, name);
        assertTrue(container.exists(), "the container is created at start");
        assertTrue(azure.doesContainerExist(name));
        assertEquals(azurite.endpoint(), azure.getEndpoint());
        assertTrue(chain.isAccessible(Map.of()));
        assertTrue(chain.getStorageInfo().getFreeSpace() > 0);

        byte[] data = "a binary in the container".getBytes();
        String sha1 = DigestUtils.sha1Hex(data);
        assertFalse(chain.exists(new BinaryElementRequestImpl(sha1)).exists());
        // This binary exists only in the next provider, so the exists call after it is true only
        // if a miss asks the next provider.
        BinaryElement inNext = chain.next().addStream(TestChains.stream("only in the next one".getBytes()));
        assertTrue(chain.exists(new BinaryElementRequestImpl(inNext.getSha1())).exists(), "next asked on a miss");

        assertEquals(REFUSAL, assertThrows(IllegalStateException.class,
                () -> chain.addStream(TestChains.stream(data))).getMessage());
        // With addStream refused, the blob is written straight through the SDK at the provider's
        // path.
        container.getBlockBlobReference(path(sha1)).uploadFromByteArray(data, 0, data.length);
        assertTrue(chain.exists(new BinaryElementRequestImpl(sha1)).exists());
        assertEquals(REFUSAL, assertThrows(IllegalStateException.class,
                () -> chain.getStream(new BinaryElementRequestImpl(sha1))).getMessage());
        assertTrue(chain.delete(new BinaryElementRequestImpl(sha1)));
        assertFalse(chain.exists(new BinaryElementRequestImpl(sha1)).exists());
        // Deleting a blob that is already gone still returns true.
        assertTrue(chain.delete(new BinaryElementRequestImpl(sha1)), "deleting a missing blob is fine");
    }

    @Test
    void blobClientsUploadReadAndDeleteBehindTheLicenceCheck(Azurite azurite) throws Exception {
        String name = "v1-" + UUID.randomUUID();
        // With multiPartLimit 1000 and multipartElementSize 300, a 17-byte binary is uploaded in
        // one piece and 1100 bytes are uploaded in blocks.
        AzureBlobStorageBinaryProvider azure = (AzureBlobStorageBinaryProvider) chain(azurite, name,
                "azure.multiPartLimit=1000", "azure.multipartElementSize=300");
        CloudBlobContainer container = container(azurite, azure, name);
        Class<?>[] uploadTypes = {InputStream.class, String.class, String.class, long.class};
        byte[] small = "uploaded directly".getBytes();
        byte[] large = new byte[1100];
        large[1099] = 7;
        for (byte[] data : new byte[][]{small, large}) {
            // Below multiPartLimit one upload with its md5, above it blocks of multipartElementSize and a commit
            String sha1 = DigestUtils.sha1Hex(data);
            call(azure, "uploadStream", uploadTypes, new ByteArrayInputStream(data), sha1, DigestUtils.md5Hex(data),
                    (long) data.length);
            CloudBlockBlob blob = container.getBlockBlobReference(path(sha1));
            try (InputStream in = blob.openInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
            if (data == large) {
                // 1100 bytes in blocks of 300 give 300, 300, 300 and 200, which is four committed
                // blocks.
                assertEquals(4, blob.downloadBlockList(BlockListingFilter.COMMITTED, null, null, null).size());
            }
            // Deleting through the provider removes the blob in the container.
            assertTrue(azure.delete(new BinaryElementRequestImpl(sha1)));
            assertFalse(blob.exists());
        }

        // A stream of known length goes to a temp blob, is checked, copied to its path, and the temp blob deleted
        BinaryStream stream = new PostProcessChecksumBinaryStream(new ByteArrayInputStream(small), Map.of());
        CloudBlockBlob temp = container.getBlockBlobReference("filestore/_pre_temp");
        Class<?>[] moveTypes = {BinaryStream.class, long.class, CloudBlockBlob.class};
        // After the move, the temp blob is gone and a blob of the binary's length is at the sha1
        // path.
        call(azure, "uploadAsTempFileAndMove", moveTypes, stream, (long) small.length, temp);
        assertFalse(temp.exists());
        CloudBlockBlob copied = container.getBlockBlobReference(path(DigestUtils.sha1Hex(small)));
        assertTrue(copied.exists());
        assertEquals(small.length, copied.getProperties().getLength());
        // A temp blob whose md5 is not the binary's is deleted; the stored blob of that sha1 stays
        File file = new File(dir, "small.bin");
        Files.write(file.toPath(), small);
        // The declared md5 is the large binary's, so the check on the temp blob fails for these
        // small bytes.
        BinaryStream wrongMd5 = new PreProcessChecksumBinaryStream(file, DigestUtils.sha1Hex(small), null,
                DigestUtils.md5Hex(large), small.length);
        CloudBlockBlob badTemp = container.getBlockBlobReference("filestore/_pre_bad");
        assertThrows(BinaryStorageException.class,
                () -> call(azure, "uploadAsTempFileAndMove", moveTypes, wrongMd5, (long) small.length, badTemp));
        // The failed check removes the bad temp blob and leaves the blob copied before at the same
        // sha1 untouched.
        assertFalse(badTemp.exists());
        assertTrue(copied.exists());

        // The md5 the storage keeps must be the binary's: a mismatch deletes the blob
        String sha1 = DigestUtils.sha1Hex(large);
        // The small bytes are sent under the large binary's sha1 and md5. At 17 bytes they go up
        // in one piece with that md5, the storage rejects them, and the IOException carries the
        // storage's message as its cause.
        IOException corrupted = assertThrows(IOException.class, () -> call(azure, "uploadStream",
                uploadTypes, new ByteArrayInputStream(small), sha1, DigestUtils.md5Hex(large), (long) small.length));
        assertTrue(corrupted.getCause().getMessage().startsWith("Corrupted data was uploaded"), corrupted::toString);
        // No blob is left at the sha1 path after the rejected upload.
        assertFalse(container.getBlockBlobReference(path(sha1)).exists());
    }
}
