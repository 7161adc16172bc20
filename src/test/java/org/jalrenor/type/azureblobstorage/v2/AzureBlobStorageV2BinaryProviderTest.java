/*
 * Checks the Azure v2 provider against the Azurite emulator, mostly chained over a state-aware
 * file provider in a temporary folder. The static helpers are also used by the archive test. They
 * build a shared-key container client that works beside the provider, upload blobs at the
 * provider's path for a sha1 without going through the provider, and make random container names.
 * The chain's add and read calls throw the refusal message, so uploads, reads and copies are
 * tested on the provider's own methods and blob clients. Exists, delete, collectFiles and signed
 * URLs are called through the provider as usual. The tests cover shared-key and SAS-token setups,
 * single and block uploads, md5 checking, listing with skip headers, signed URL content and the
 * path layout.
 */
package org.jalrenor.type.azureblobstorage.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlockListType;
import com.azure.storage.blob.sas.BlobContainerSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;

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
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.type.azureblobstorage.Azurite;
import org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(Azurite.class)
class AzureBlobStorageV2BinaryProviderTest {
    /**
     * Exact message that the chain's addStream and getStream throw.
     */
    private static final String REFUSAL = "Cloud binary providers are supported only with HA license";

    @TempDir
    File dir;

    /**
     * Builds a container client with the emulator's account name and key, separate from the
     * provider, used to inspect or seed the same container.
     */
    static BlobContainerClient container(Azurite azurite, String name) {
        return new BlobServiceClientBuilder().endpoint(azurite.endpoint())
                .credential(new StorageSharedKeyCredential(Azurite.ACCOUNT, Azurite.KEY)).buildClient()
                .getBlobContainerClient(name);
    }

    /**
     * Puts data straight into the container at filestore/<first two sha1 chars>/<sha1>, which is
     * where the provider looks for it, and returns the sha1.
     */
    static String place(BlobContainerClient container, byte[] data) {
        String sha1 = DigestUtils.sha1Hex(data);
        container.getBlobClient(AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, "filestore"))
                .upload(new ByteArrayInputStream(data), data.length);
        return sha1;
    }

    /**
     * Makes a name of c plus the first 12 hex digits of a random UUID, 13 lowercase characters
     * that start with a letter, which fits Azure's container naming rules.
     */
    static String newContainer() {
        return "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Azure comes first in the chain with a state-aware file provider as its next one; the
     * emulator's connection lines follow the base lines, and any extra lines come last.
     */
    private BinaryProviderBase chain(Azurite azurite, String container, String... extra) {
        String[] lines = {"chain=azure", "azure.type=azure-blob-storage-v2", "azure.container=" + container,
                "azure.httpsOnly=false", "azure.provider=file", "file.type=state-aware",
                "file.binariesDir=" + new File(dir, "files")};
        return TestChains.build(new File(dir, "data"), ArrayUtils.addAll(ArrayUtils.addAll(lines,
                azurite.params("azure")), extra));
    }

    @Test
    void sharedKeyChainChecksDeletesAndRefusesReadsAndWrites(Azurite azurite) throws Exception {
        String name = newContainer();
        BinaryProviderBase chain = chain(azurite, name);
        BlobContainerClient container = container(azurite, name);
        assertTrue(container.exists(), "the container is created at start");
        assertTrue(chain.isAccessible(Map.of()));
        // The storage info must report some free space for this container.
        assertTrue(chain.getStorageInfo().getFreeSpace() > 0);

        byte[] data = "a binary in the container".getBytes();
        String sha1 = DigestUtils.sha1Hex(data);
        assertFalse(chain.exists(new BinaryElementRequestImpl(sha1)).exists());
        // The binary is written only into the next provider, so the chain finding it shows that a
        // miss in the container is passed on.
        BinaryElement inNext = chain.next().addStream(TestChains.stream("only in the next one".getBytes()));
        assertTrue(chain.exists(new BinaryElementRequestImpl(inNext.getSha1())).exists(), "next asked on a miss");

        assertEquals(REFUSAL, assertThrows(IllegalStateException.class,
                () -> chain.addStream(TestChains.stream(data))).getMessage());
        // The write goes around the refused addStream by seeding the container directly, after
        // which exists sees the blob.
        place(container, data);
        assertTrue(chain.exists(new BinaryElementRequestImpl(sha1)).exists());
        assertEquals(REFUSAL, assertThrows(IllegalStateException.class,
                () -> chain.getStream(new BinaryElementRequestImpl(sha1))).getMessage());
        // The first delete removes the blob and returns true; a second delete on the same sha1
        // returns false because nothing is left to delete.
        assertTrue(chain.delete(new BinaryElementRequestImpl(sha1)));
        assertFalse(chain.exists(new BinaryElementRequestImpl(sha1)).exists());
        assertFalse(((AzureBlobStorageV2BinaryProvider) chain).delete(new BinaryElementRequestImpl(sha1)),
                "a missing blob is not deleted");
    }

    @Test
    void sasTokenChainUsesTheExistingContainerAndCopiesFromUrl(Azurite azurite) throws Exception {
        String name = newContainer();
        BlobContainerClient container = container(azurite, name);
        // The container is created up front, because with a SAS token the provider cannot create
        // it; see createContainer below.
        container.create();
        // Container SAS valid for one hour with the permissions racwdl: read, add, create, write,
        // delete and list.
        String sas = container.generateSas(new BlobServiceSasSignatureValues(OffsetDateTime.now().plusHours(1),
                BlobContainerSasPermission.parse("racwdl")));
        // No azurite.params here: the provider gets only the endpoint and the token, with no
        // account key.
        BinaryProviderBase chain = TestChains.build(new File(dir, "data"), "chain=azure",
                "azure.type=azure-blob-storage-v2", "azure.container=" + name, "azure.endpoint=" + azurite.endpoint(),
                "azure.sasToken=" + sas, "azure.enableSignedUrlRedirect=true");
        AzureBlobStorageV2BinaryProvider azure = (AzureBlobStorageV2BinaryProvider) chain;
        assertTrue(azure.doesContainerExist(name));
        // With a SAS token, createContainer throws UnsupportedOperationException, so the container
        // has to exist beforehand.
        assertThrows(UnsupportedOperationException.class, () -> azure.createContainer(name));

        // Behind the licence check: the temp blob is copied with copyFromUrl and the token
        byte[] data = "copied from url".getBytes();
        String sha1 = DigestUtils.sha1Hex(data);
        String path = AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, "filestore");
        // The temp blob sits at filestore/_pre_temp; copyBlob copies it to the final path, after
        // which the temp blob is removed by hand.
        var temp = azure.getContainerClient().getBlobClient("filestore/_pre_temp");
        temp.upload(new ByteArrayInputStream(data), data.length);
        azure.copyBlob(path, temp, Map.of(), data.length);
        temp.delete();

        assertTrue(chain.exists(new BinaryElementRequestImpl(sha1)).exists());
        assertArrayEquals(data, container.getBlobClient(path).downloadContent().toBytes());
        // Signed URLs are enabled by configuration, yet a provider that uses a SAS token still
        // returns null.
        assertNull(azure.getSignedUrl(new BinaryElementRequestImpl(sha1)), "no signed URL with a SAS token");
        assertTrue(chain.delete(new BinaryElementRequestImpl(sha1)));
        assertFalse(container.getBlobClient(path).exists());
    }

    @Test
    void blobClientsUploadReadAndDeleteBehindTheLicenceCheck(Azurite azurite) throws Exception {
        String name = newContainer();
        // With multiPartLimit=1000 the 17-byte binary is uploaded in one call, while the 1100-byte
        // one is cut into blocks of multipartElementSize=300.
        AzureBlobStorageV2BinaryProvider azure = (AzureBlobStorageV2BinaryProvider) chain(azurite, name,
                "azure.multiPartLimit=1000", "azure.multipartElementSize=300");
        byte[] small = "uploaded directly".getBytes();
        byte[] large = new byte[1100];
        // The last byte is set so that the short final block does not hold only zeros.
        large[1099] = 7;
        for (byte[] data : List.of(small, large)) {
            // Below multiPartLimit one upload, above it blocks of multipartElementSize and a commit
            String sha1 = DigestUtils.sha1Hex(data);
            String path = AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, "filestore");
            azure.uploadStream(new ByteArrayInputStream(data), sha1, DigestUtils.md5Hex(data), path, Map.of(),
                    data.length);
            BinaryElement element = new BinaryElementImpl(sha1, null, null, data.length);
            try (InputStream in = azure.getBlobClient(element).openInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
            if (data == large) {
                // 1100 bytes in blocks of 300 make 300+300+300+200, which is four committed
                // blocks.
                assertEquals(4, azure.getBlobClient(element).getBlockBlobClient()
                        .listBlocks(BlockListType.COMMITTED).getCommittedBlocks().size());
            }
            // The provider's delete returns true and the blob client confirms the blob is gone.
            assertTrue(azure.delete(new BinaryElementRequestImpl(sha1)));
            assertFalse(azure.getBlobClient(element).exists());
        }

        // The md5 the storage computed must be the binary's: a mismatch deletes the blob
        String sha1 = DigestUtils.sha1Hex(small);
        String path = AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, "filestore");
        var blob = azure.getContainerClient().getBlobClient(path).getBlockBlobClient();
        // The expected md5 is that of other content, so addSmallStream throws Corrupted data
        // naming the sha1, and the blob it wrote is removed.
        BinaryStorageException corrupted = assertThrows(BinaryStorageException.class, () -> azure.addSmallStream(
                blob, new ByteArrayInputStream(small), small.length, sha1, DigestUtils.md5Hex("other")));
        assertTrue(corrupted.getMessage().startsWith("Corrupted data for blob '" + sha1 + "'"));
        assertFalse(blob.exists());

        // Uploading an equal blob again is fine
        azure.addSmallStream(blob, new ByteArrayInputStream(small), small.length, sha1, DigestUtils.md5Hex(small));
        // Uploading the same content with the correct md5 twice in a row throws nothing, and the
        // blob remains.
        azure.addSmallStream(blob, new ByteArrayInputStream(small), small.length, sha1, DigestUtils.md5Hex(small));
        assertTrue(blob.exists());
    }

    @Test
    void collectsTheBlobsOfASubFolderWithTheSkipHeaders(Azurite azurite) throws Exception {
        String name = newContainer();
        AzureBlobStorageV2BinaryProvider azure = (AzureBlobStorageV2BinaryProvider) chain(azurite, name);
        BlobContainerClient container = container(azurite, name);
        List<String> sha1s = new ArrayList<>();
        // Tries inputs binary 0, binary 1 and so on, keeping only those whose sha1 starts with a,
        // until three are placed; about one sha1 in sixteen qualifies, so the loop ends.
        for (int i = 0; sha1s.size() < 3; i++) {
            byte[] data = ("binary " + i).getBytes();
            if (DigestUtils.sha1Hex(data).startsWith("a")) {
                sha1s.add(place(container, data));
            }
        }
        // A temp blob under the filestore folder, used to check below that listing does not return
        // it as a binary.
        container.getBlobClient("filestore/_pre_temp").upload(new ByteArrayInputStream(new byte[1]), 1);
        String subDir = "a";

        // With no skip headers, collectFiles returns all three sha1s of the sub-folder; collect
        // sorts them so the comparison does not depend on listing order.
        assertEquals(sha1s.stream().sorted().toList(), collect(azure, subDir, Map.of()));
        // SKIP_BLOBS_COUNT=1 leaves out one of the three blobs, whichever the listing yields.
        assertEquals(2, collect(azure, subDir, Map.of(CloudBinaryProvider.SKIP_BLOBS_COUNT, "1")).size());
        // All blobs were just uploaded, so skipping blobs newer than one day leaves none.
        assertEquals(List.of(), collect(azure, subDir, Map.of(CloudBinaryProvider.SKIP_BLOBS_NEWER_THAN_DAYS, "1")));
        // The LOCAL_ONLY header yields an empty listing even when its value is empty.
        assertEquals(List.of(), collect(azure, subDir, Map.of(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), "")));
        assertEquals(List.of(), collect(azure, "_", Map.of()), "a temp blob is no binary");
    }

    /**
     * collectFiles writes serialised BinaryElement objects to the stream; they are read back one
     * by one and their sha1s returned sorted.
     */
    private static List<String> collect(AzureBlobStorageV2BinaryProvider azure, String subDir,
                                        Map<String, String> headers) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            azure.collectFiles(subDir, headers, out);
        }
        List<String> sha1s = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // The loop ends only when readObject throws EOFException at the end of the written
            // objects, and that exception returns the result.
            while (true) {
                sha1s.add(((BinaryElement) in.readObject()).getSha1());
            }
        } catch (EOFException end) {
            return sha1s.stream().sorted().toList();
        }
    }

    @Test
    void signedUrlIsDownloadedWithItsContentDispositionAndType(Azurite azurite) throws Exception {
        String name = newContainer();
        BinaryProviderBase chain = chain(azurite, name, "azure.enableSignedUrlRedirect=true",
                "azure.signedUrlExpirySeconds=60");
        byte[] data = "downloaded from the signed url".getBytes();
        String sha1 = place(container(azurite, name), data);
        Map<String, String> headers = new HashMap<>();
        // Sets ten request headers to v, then overwrites the artifact path and adds the name and
        // content type below.
        for (BinaryElementHeaders header : List.of(BinaryElementHeaders.REPOSITORY_KEY, BinaryElementHeaders.PROJECT_KEY,
                BinaryElementHeaders.USERNAME, BinaryElementHeaders.ARTIFACT_PATH, BinaryElementHeaders.REPO_TYPE,
                BinaryElementHeaders.PACKAGE_TYPE, BinaryElementHeaders.ORIGIN_REPOSITORY_KEY,
                BinaryElementHeaders.ORIGIN_PROJECT_KEY, BinaryElementHeaders.ORIGIN_REPO_TYPE,
                BinaryElementHeaders.ORIGIN_PACKAGE_TYPE)) {
            headers.put(header.getHeaderName(), "v");
        }
        // The space and slash in the path check how it is encoded in the URL.
        headers.put(BinaryElementHeaders.ARTIFACT_PATH.getHeaderName(), "dir/my file.txt");
        headers.put(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName(), "my file.txt");
        headers.put(BinaryElementHeaders.CONTENT_TYPE.getHeaderName(), "text/plain");
        AzureBlobStorageV2BinaryProvider azure = (AzureBlobStorageV2BinaryProvider) chain;

        SignedUrl signedUrl = azure.getSignedUrl(new BinaryElementRequestImpl(sha1, headers));
        assertEquals(RedirectType.ABS, signedUrl.redirectType());
        String url = signedUrl.url();
        // The blob path's slashes are encoded as %2F in the URL, and the query starts right after
        // the sha1.
        assertTrue(url.startsWith(azurite.endpoint() + "/" + name + "/filestore%2F" + sha1.substring(0, 2) + "%2F" + sha1 +
                "?"), url);
        // sp=r makes the URL read-only, spr allows both HTTPS and HTTP, and the request headers
        // travel as query parameters such as repoKey.
        assertTrue(url.contains("sp=r&") && url.contains("spr=https%2Chttp") && url.contains("&repoKey=v"), url);
        // The space is encoded as %20 and the slash as %2F.
        assertTrue(url.contains("artifactPath=dir%2Fmy%20file.txt"), url);
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        assertArrayEquals(data, response.body());
        // The content disposition is built from the artifact name, with the space encoded inside
        // the quoted filename.
        assertEquals("attachment;filename=\"my%20file.txt\"",
                response.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals("text/plain", response.headers().firstValue("Content-Type").orElse(null));

        // No signed URL is returned for a sha1 with no blob, nor by a provider built without
        // enableSignedUrlRedirect.
        assertNull(azure.getSignedUrl(new BinaryElementRequestImpl(DigestUtils.sha1Hex("absent"), headers)));
        BinaryProviderBase noRedirects = chain(azurite, name);
        assertNull(((AzureBlobStorageV2BinaryProvider) noRedirects).getSignedUrl(
                new BinaryElementRequestImpl(sha1, headers)));
    }

    @Test
    void binariesAreKeptUnderThePathInFoldersOfTheirSha1Prefix() {
        String sha1 = DigestUtils.sha1Hex("x");
        assertEquals("filestore/" + sha1.substring(0, 2) + "/" + sha1,
                AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, "filestore"));
        // A blank folder name drops the prefix, leaving only <two chars>/<sha1>.
        assertEquals(sha1.substring(0, 2) + "/" + sha1, AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, " "));
    }
}
