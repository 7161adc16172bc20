/*
 * Checks the archive provider stacked on the Azure v2 provider, using the Azurite emulator that
 * the extension supplies. A binary whose storage type header is cold gets that header rewritten to
 * Archive. Uploaded with the rewritten headers, it lands in the Archive tier, where direct reads
 * fail with 409. An initiate_restore request then moves it to the Cold tier. The chain's own add
 * and read calls throw IllegalStateException, so uploads and reads go through the inner Azure
 * provider and its blob client, while the chain's exists and delete are called directly.
 */
package org.jalrenor.type.azureblobstorage.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.models.AccessTier;
import com.azure.storage.blob.models.BlobStorageException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.type.azureblobstorage.Azurite;
import org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(Azurite.class)
class AzureArchiveBlobStorageV2BinaryProviderTest {
    /**
     * Header that tells the archive provider which archive operation a request asks for, such as
     * is_object_warm or initiate_restore.
     */
    private static final String OPERATION = BinaryElementHeaders.INVOKE_ARCHIVE_OPERATION.getHeaderName();
    /**
     * Response header in which the archive provider reports the restore state; the values checked
     * here are restore_not_initiated, restore_initiated and restore_completed.
     */
    private static final String STATE = BinaryElementHeaders.OBJECT_RESTORE_STATE.getHeaderName();

    @TempDir
    File dir;

    /**
     * A null operation yields an empty header map, so the request is a plain exists, read or
     * delete with no archive operation attached.
     */
    private static BinaryElementRequest request(String sha1, String operation) {
        return new BinaryElementRequestImpl(sha1, operation == null ? Map.of() : Map.of(OPERATION, operation));
    }

    /**
     * Reads the restore state from the headers of the exists response rather than from the exists
     * flag; only this is_object_warm query makes the state appear.
     */
    private static String warmState(BinaryProviderBase chain, String sha1) {
        return chain.exists(request(sha1, "is_object_warm")).getHeaders().get(STATE);
    }

    @Test
    void coldBinariesAreArchivedAndRestoredOnRequest(Azurite azurite) throws Exception {
        // Borrows the random name generator of the other Azure test so that each run works in a
        // container of its own.
        String name = AzureBlobStorageV2BinaryProviderTest.newContainer();
        // The archive provider is first in the chain and names the Azure provider as its next one;
        // azurite.params appends the emulator's connection lines under the azure prefix.
        String[] lines = {"chain=archive", "archive.type=azure-blob-archive-storage", "archive.provider=azure",
                "azure.type=azure-blob-storage-v2", "azure.container=" + name, "azure.httpsOnly=false"};
        BinaryProviderBase chain = TestChains.build(new File(dir, "data"),
                ArrayUtils.addAll(lines, azurite.params("azure")));
        // The chain's next provider is the Azure provider; keeping it lets the test reach its
        // container and blob clients directly.
        AzureBlobStorageV2BinaryProvider azure = (AzureBlobStorageV2BinaryProvider) chain.next();
        assertTrue(azure.getContainerClient().exists());
        assertTrue(chain.isAccessible(Map.of()));

        // A COLD binary is handed on for the Archive tier; the write is refused, and done behind the check
        byte[] data = "a cold binary".getBytes();
        // The sha1 of the content is the key from which the blob's path in the container is
        // derived.
        String sha1 = DigestUtils.sha1Hex(data);
        // The headers are copied into a HashMap because Map.of is immutable, and the chain
        // rewrites the storage type header of this element, as asserted below.
        BinaryStream stream = new PostProcessChecksumBinaryStream(new ByteArrayInputStream(data),
                new HashMap<>(Map.of(BinaryElementHeaders.STORAGE_TYPE.getHeaderName(), "cold")));
        // The storage type header has already been rewritten when the refusal is thrown, so the
        // stream's headers can still be read afterwards.
        assertThrows(IllegalStateException.class, () -> chain.addStream(stream));
        Map<String, String> headers = stream.getBinaryElement().getHeaders();
        assertEquals("Archive", headers.get(BinaryElementHeaders.STORAGE_TYPE.getHeaderName()));
        // For a sha1 starting with ab this yields filestore/ab/<sha1>, the same path the provider
        // reads from.
        String path = AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, "filestore");
        // Uploads with the rewritten headers; the Archive storage type among them is what puts the
        // blob into the Archive access tier checked next.
        azure.uploadStream(new ByteArrayInputStream(data), sha1, DigestUtils.md5Hex(data), path, headers, data.length);
        BlobClient blob = azure.getBlobClient(new BinaryElementImpl(sha1, null, null, 0));
        assertEquals(AccessTier.ARCHIVE, blob.getProperties().getAccessTier());
        // A second upload of a single byte to the same path leaves the size at data.length, so the
        // archived blob is not overwritten.
        azure.uploadStream(new ByteArrayInputStream(new byte[1]), sha1, "", path, headers, 1);
        assertEquals(data.length, blob.getProperties().getBlobSize(), "an archived blob is not uploaded again");

        // An archived blob can't be read: the storage answers 409 and the tier is Archive (the provider's
        // getStream turns this into "cannot be streamed", after the licence check that refuses first)
        assertEquals(409, assertThrows(BlobStorageException.class, () -> blob.openInputStream().read())
                .getStatusCode());
        // Through the chain the read is refused before the storage is reached, so the 409 above
        // never surfaces here.
        assertThrows(IllegalStateException.class, () -> chain.getStream(request(sha1, null)));

        // A plain exists request still finds the archived blob, even though its content cannot be
        // read.
        assertTrue(chain.exists(request(sha1, null)).exists());
        assertNull(chain.exists(request(sha1, null)).getHeaders().get(STATE), "only a warm request has a state");
        assertEquals("restore_not_initiated", warmState(chain, sha1));

        // A restore request rehydrates it to the Cold tier; Azurite completes rehydration at once
        BinaryElementRequest restore = request(sha1, "initiate_restore");
        // Sent through getStream, initiate_restore returns an empty stream (read gives -1) and
        // puts its outcome into the request's response headers.
        try (InputStream in = chain.getStream(restore)) {
            assertEquals(-1, in.read());
        }
        assertEquals("restore_initiated", restore.response().getHeaders().get(STATE));
        // The EMPTY_STREAM header marks the returned stream as carrying no content.
        assertEquals("true", restore.response().getHeaders().get(BinaryElementHeaders.EMPTY_STREAM.getHeaderName()));
        // Rehydration targets the Cold tier rather than Hot; because the emulator finishes it at
        // once, the state query already reports restore_completed.
        assertEquals(AccessTier.COLD, blob.getProperties().getAccessTier());
        assertEquals("restore_completed", warmState(chain, sha1));
        // Once the blob is out of the Archive tier, the blob client reads back the original bytes.
        try (InputStream in = blob.openInputStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }

        // A restore request of a live blob is a read, refused by the licence check; of a missing one, an error
        assertThrows(IllegalStateException.class, () -> chain.getStream(request(sha1, "initiate_restore")));
        // Once the blob is live, initiate_restore is treated as an ordinary read and refused; for
        // a sha1 with no blob, the chain throws BinaryStorageException with status 404.
        String missing = DigestUtils.sha1Hex("missing");
        assertEquals(404, assertThrows(BinaryStorageException.class,
                () -> chain.getStream(request(missing, "initiate_restore"))).getStatusCode());
        // The warm query on a missing blob reports that it does not exist.
        assertFalse(chain.exists(request(missing, "is_object_warm")).exists());

        // Delete is not refused, so cleanup goes through the chain, and exists turns false
        // afterwards.
        assertTrue(chain.delete(request(sha1, null)));
        assertFalse(chain.exists(request(sha1, null)).exists());
    }
}
