/*
 * Binary provider that stores binaries as block blobs in one Azure container through the legacy
 * storage client. initialize reads the parameters, builds a connection string, creates the client,
 * fetches or creates the container, optionally tests the connection and registers itself as a
 * context listener; contextCreated and contextDestroyed then turn license checks on and off. Each
 * blob lives at path + "/" + the sha1's relative path. addStream chooses one of three upload
 * routes: direct upload of a pre-checksummed stream, a temporary blob copied server-side after an
 * MD5 check, or buffering to a local temp file. exists and getStream fall back to the next
 * provider.
 */
package org.jalrenor.type.azureblobstorage.v1;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.BlockEntry;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.CopyStatus;
import com.microsoft.azure.storage.core.Base64;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.BinaryServiceUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.binstore.validators.EnterpriseBinaryProviderProtector;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils;

import static org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils.PARAM_ACCOUNT_KEY;
import static org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils.PARAM_ACCOUNT_NAME;
import static org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils.PARAM_ENDPOINT;
import static org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils.PARAM_HTTPS;
import static org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils.PARAM_MULTIPART_ELEMENT_SIZE;
import static org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils.PARAM_MULTIPART_LIMIT;
import static org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils.PATH_SEPARATOR;

@Slf4j
@BinaryProviderClassInfo(nativeName = "azure-blob-storage")
public class AzureBlobStorageBinaryProvider extends CloudBinaryProvider implements ContextListener {

    private String containerName;
    /**
     * Prefix joined with "/" in front of every blob's relative path.
     */
    private String path;
    private CloudBlobClient serviceClient;
    private CloudBlobContainer container;
    /**
     * Uploads shorter than this many bytes go as one request; longer ones are split into blocks.
     */
    private long multiPartLimit;
    /**
     * Size in bytes of each uploaded block, and the divisor for progress tracing.
     */
    private long multipartElementSize;
    /**
     * Set only by the context listener callbacks; while false, permittedByLicense skips its check.
     */
    private boolean contextReady = false;
    private BinaryProviderProtector binaryProviderProtector;
    /**
     * Stays null when no tempDir parameter is set.
     */
    private File tempBinariesDir;

    @Override
    public void initialize() {
        super.initialize();
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(this.getClass(), getParam(PARAM_ENDPOINT),
                getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService());

        // The container name is required, and initialization fails without it.
        containerName = getParam("containerName");
        if (containerName == null) {
            throw new RuntimeException("Couldn't find container name, please set container name in storage.properties");
        }
        String accountName = getParam(PARAM_ACCOUNT_NAME);
        String accountKey = getParam(PARAM_ACCOUNT_KEY);
        String httpsOnly = getParam(PARAM_HTTPS);
        String endpoint = getParam(PARAM_ENDPOINT);
        path = getParam("path");
        multiPartLimit = getLongParam(PARAM_MULTIPART_LIMIT);
        // Read as an int parameter and widened to long.
        multipartElementSize = getIntParam(PARAM_MULTIPART_ELEMENT_SIZE);

        boolean testConnection = getBooleanParam("testConnection");
        // The order matters: getContainer reads the serviceClient field, so setConnection must run
        // first.
        String storageConnectionString = createStorageConnectionString(httpsOnly, accountName, accountKey, endpoint);
        serviceClient = setConnection(storageConnectionString);
        container = getContainer(containerName);
        if (testConnection) {
            testAzureBlobStorageConnection();
        }

        // new File(null, child) treats the child as a plain path, so tempDir alone is used when
        // binariesDir is unset.
        File binariesDir = this.getParam("binariesDir") != null ? new File(this.getParam("binariesDir")) : null;
        tempBinariesDir = this.getParam("tempDir") != null ? new File(binariesDir,
                this.getParam("tempDir")) : null;
        // Registering lets contextCreated set contextReady, which turns license checks on.
        getCallbackService().registerContextListener(this);
    }

    /**
     * Fails fast on a missing key, name or protocol. For example "https", "acct" and key "k" give
     * "DefaultEndpointsProtocol=https;AccountName=acct;AccountKey=k;", and a non-blank endpoint
     * appends "BlobEndpoint=<endpoint>;".
     */
    private String createStorageConnectionString(String httpValue, String accountName, String accountKey, String endpoint) {
        if (accountKey == null) {
            throw new RuntimeException("Couldn't find " + PARAM_ACCOUNT_KEY + ", please set " + PARAM_ACCOUNT_KEY +
                    " in storage.properties");
        }
        if (accountName == null) {
            throw new RuntimeException("Couldn't find " + PARAM_ACCOUNT_NAME + ", please set " + PARAM_ACCOUNT_NAME +
                    " in storage.properties");
        }
        if (httpValue == null) {
            throw new RuntimeException("Couldn't find httpValue, please set httpValue in storage.properties");
        }

        String connectionString = "DefaultEndpointsProtocol=" + httpValue + ";AccountName=" + accountName +
                ";AccountKey=" + accountKey + ";";
        if (StringUtils.isNotBlank(endpoint)) {
            connectionString += "BlobEndpoint=" + endpoint + ";";
        }
        return connectionString;
    }

    /**
     * Parse failures surface as BinaryStorageException, which stops initialize.
     */
    CloudBlobClient setConnection(String storageConnectionString) {
        CloudBlobClient newServiceClient;
        CloudStorageAccount account;
        try {
            account = CloudStorageAccount.parse(storageConnectionString);
            newServiceClient = account.createCloudBlobClient();

        } catch (InvalidKeyException | URISyntaxException e) {
            // The connection string holds the account key, so it is not logged
            log.error("Couldn't connect to account on azure blob storage with storage connection string.");
            throw new BinaryStorageException(
                    "Couldn't connect to account on azure blob storage with storage connection string", e);
        }
        return newServiceClient;
    }

    /**
     * Creates the container if it is missing. On a storage or URI error it only logs and returns
     * null, so callers may receive null.
     */
    private CloudBlobContainer getContainer(String containerName) {
        CloudBlobContainer newContainer = null;
        try {
            newContainer = serviceClient.getContainerReference(containerName);
            newContainer.createIfNotExists();
        } catch (StorageException | URISyntaxException e) {
            String message = "Couldn't get or create this container";
            log.error(message + " {}", containerName);
        }
        return newContainer;
    }

    public String getEndpoint() {
        return serviceClient.getEndpoint().toString();
    }

    @Override
    public BinaryProvidersResponseMap exists(final BinaryElementRequest binaryElement) {
        log.debug("Starting to Check if the item '{}' in container '{}' exist in azure blob storage", binaryElement,
                containerName);
        // Builds the same layout as setUpBlobToUpload: path, "/" and the relative path of the
        // sha1.
        String fullPath = path + PATH_SEPARATOR + FilePersistenceHelper.getRelativePath(binaryElement.getSha1());
        boolean isBlobExist;
        try {
            // Uses a fresh container reference from the client rather than the cached container
            // field.
            isBlobExist = serviceClient.getContainerReference(containerName).getBlockBlobReference(fullPath).exists();
        } catch (StorageException | URISyntaxException e) {
            String message = String.format("Failed to check if blob '%s' exist in azure blob storage",
                    binaryElement);
            log.error(message);
            throw new RuntimeException(message, e);
        }
        // Records this provider's answer on the request, so the map returned below also holds
        // whatever the next provider adds.
        addResponse(isBlobExist ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, binaryElement);
        if (!isBlobExist) {
            // Ask the next provider as well
            next().exists(binaryElement);
        }
        log.debug("Finished to check if the item '{}' in container '{}' exist in in azure blob storage", binaryElement,
                containerName);
        return binaryElement.response();
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) {
        permittedByLicense();
        String sha1 = request.getSha1();
        log.debug("Downloading item '{}' from container '{}' from azure blob storage", sha1, containerName);
        String fullPath = path + PATH_SEPARATOR + FilePersistenceHelper.getRelativePath(sha1);
        try {
            CloudBlockBlob blob = container.getBlockBlobReference(fullPath);
            return blob.openInputStream();
        } catch (StorageException e) {
            return next().getStream(request);
        } catch (Exception e1) {
            log.error("Failed to download blob  '{}'  from azure blob storage", sha1, e1);
            throw new RuntimeException("Failed to get Stream from azure blob storage", e1);
        }
    }


    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        permittedByLicense();
        String sha1;
        long contentLength = BinaryServiceUtils.resolveContentLength(binaryStream);
        if (binaryStream instanceof PreProcessChecksumBinaryStream) {
            sha1 = binaryStream.getSha1();
            uploadStream(binaryStream.getStream(), sha1, binaryStream.getMd5(), binaryStream.getLength());
        } else if (contentLength > 0 && contentLength < multiPartLimit) {
            // Length of the stream is known: upload to a temporary blob, then copy it to its final location
            log.debug("Uploading blob using a stream");
            try {
                // The "_pre_" + UUID name goes through the same path helper as a sha1, so the temp
                // blob lands under the same prefix and layout.
                String tempPath = AzureBlobStorageBinaryProviderUtils.getPathInContainer("_pre_" + UUID.randomUUID(), path);
                CloudBlockBlob tempBlobClient = container.getBlockBlobReference(tempPath);
                sha1 = uploadAsTempFileAndMove(binaryStream, contentLength, tempBlobClient);
            } catch (Exception e) {
                String message = "Failed to move temporary blob to final location";
                log.error(message);
                log.debug(message, e);
                throw new org.jalrenor.storage.StorageException(message, e);
            }
        } else {
            // Length of the stream is not known: buffer it to a local temp file first
            log.debug("Uploading blob by writing to temp file and uploading it");
            sha1 = saveToTempFileAndUpload(binaryStream);
        }
        // The sha1 comes from the chosen branch; the other checksums, the length and the headers
        // are read from the original stream.
        return getCallbackService().createBinaryElement(sha1, binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength(),
                binaryStream.getHeaders());
    }

    @Nonnull
    private String uploadAsTempFileAndMove(BinaryStream binaryStream, long contentLength, CloudBlockBlob tempBlobClient)
            throws StorageException {
        String sha1;
        try {
            try (InputStream inputStream = binaryStream.getStream()) {
                tempBlobClient.upload(inputStream, contentLength);
            }
            // The sha1 is read only after the whole stream has been uploaded.
            sha1 = binaryStream.getSha1();
            // Checking the temp blob before the copy keeps corrupt data out of the final path; on
            // a mismatch verifyDataIntegrity also deletes the temp blob.
            verifyDataIntegrity(binaryStream.getMd5(), tempBlobClient);
            CloudBlockBlob blockBlobClient = setUpBlobToUpload(sha1);
            blockBlobClient.startCopy(tempBlobClient);
            // The copy may end after startCopy returns: wait for it before the temp blob is deleted
            while (blockBlobClient.getCopyState().getStatus() == CopyStatus.PENDING) {
                // Polls once per second; downloadAttributes refreshes the copy state that the loop
                // condition reads.
                Thread.sleep(1000);
                blockBlobClient.downloadAttributes();
            }
            // Any final status other than SUCCESS counts as a failure, and the catch below wraps
            // it.
            if (blockBlobClient.getCopyState().getStatus() != CopyStatus.SUCCESS) {
                throw new BinaryStorageException("Temporary file copy finished with status " +
                        blockBlobClient.getCopyState().getStatus());
            }
        } catch (Exception e) {
            throw new BinaryStorageException("Failed to add stream for temp blob", e);
        } finally {
            // Runs on success and on failure. deleteIfExists may throw the declared
            // StorageException.
            tempBlobClient.deleteIfExists();
        }
        return sha1;
    }

    private void uploadStream(InputStream inputStream, String sha1, String md5, long contentLength) throws IOException {
        // Strictly below the limit gives a single upload. With a limit of 100, length 99 is small
        // and length 100 goes in blocks.
        if (contentLength < multiPartLimit) {
            addSmallStream(inputStream, sha1, md5, contentLength);
        } else {
            addBigStream(inputStream, sha1, contentLength);
        }
    }

    private void addSmallStream(InputStream inputStream, String sha1, String md5, long contentLength) throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to azure blob storage", sha1, containerName);
        try {
            CloudBlockBlob blob = setUpBlobToUpload(sha1);
            BlobRequestOptions requestOptions = new BlobRequestOptions();
            // Both MD5 options make the service keep a content MD5 on the blob, which
            // verifyDataIntegrity then compares.
            requestOptions.setUseTransactionalContentMD5(true);
            requestOptions.setStoreBlobContentMD5(true);
            blob.upload(inputStream, contentLength, null, requestOptions, null);
            verifyDataIntegrity(md5, blob);
        } catch (StorageException e1) {
            String message = "Failed to upload blob to Azure Blob Storage";
            log.error(message);
            throw new RuntimeException(message, e1);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to azure blob storage", sha1);
            log.error(message);
            throw new IOException(message, e);
        }
    }

    /**
     * The service reports the MD5 as Base64, while the given md5 is hex. Both are decoded to bytes
     * before comparing, and on a mismatch the blob is deleted before the throw.
     */
    private void verifyDataIntegrity(String md5, CloudBlockBlob blob) throws DecoderException, StorageException {
        byte[] azureMD5 = Base64.decode(blob.getProperties().getContentMD5());
        byte[] originalMD5 = decodeHexMd5(md5);
        if (!Arrays.equals(azureMD5, originalMD5)) {
            blob.deleteIfExists();
            throw new RuntimeException("Corrupted data was uploaded to blob storage deleting corrupted data.");
        }
    }

    private void addBigStream(InputStream inputStream, String sha1, long contentLength) throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to azure blob storage by multi part support", sha1, containerName);
        try {
            CloudBlockBlob blob = setUpBlobToUpload(sha1);
            BlobRequestOptions requestOptions = new BlobRequestOptions();
            requestOptions.setUseTransactionalContentMD5(true);
            requestOptions.setStoreBlobContentMD5(true);
            requestOptions.setDisableContentMD5Validation(false);
            // Also becomes the client's default options, which later requests through
            // serviceClient inherit.
            serviceClient.setDefaultRequestOptions(requestOptions);
            List<BlockEntry> blockList = listFileBlocksTobeUploaded(blob, inputStream, contentLength, requestOptions);
            // Blocks stay uncommitted until this call turns the ordered list into the blob's
            // content.
            blob.commitBlockList(blockList, null, requestOptions, null);
        } catch (StorageException e1) {
            String message = "Failed to upload blob to Azure Blob Storage";
            log.error(message);
            throw new RuntimeException(message, e1);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to Azure blob storage", sha1);
            log.error(message);
            throw new IOException(message, e);
        }
    }

    private CloudBlockBlob setUpBlobToUpload(String sha1) throws URISyntaxException, StorageException {
        String relativePath = FilePersistenceHelper.getRelativePath(sha1);
        String blobPath = path + PATH_SEPARATOR + relativePath;
        return container.getBlockBlobReference(blobPath);
    }

    private byte[] decodeHexMd5(String md5) throws DecoderException {
        return Hex.decodeHex(md5.toCharArray());
    }

    /**
     * Reads the stream in order, one block per pass. With fileSize 25 MB and blocks of 10 MB, it
     * uploads blocks of 10, 10 and 5 MB with ids for 1, 2 and 3.
     */
    private List<BlockEntry> listFileBlocksTobeUploaded(CloudBlockBlob blob, InputStream inputStream,
                                                        long fileSize, BlobRequestOptions requestOptions) {
        List<BlockEntry> blockList = new ArrayList<>();
        long bytesLeft = fileSize;
        long bytesToRead;
        while (bytesLeft > 0) {
            bytesToRead = resolveAmountOfBytesToRead(bytesLeft);
            AzureBlobStorageBinaryProviderUtils.traceProgress(fileSize, blockList.size() + 1, multipartElementSize, log);
            // The id is appended to the list before the upload, so the list size gives the next
            // block's 1-based number.
            String blockId = addBlockToList(blockList);
            doBlockUpload(blob, inputStream, requestOptions, bytesToRead, blockId);
            bytesLeft -= bytesToRead;
        }
        return blockList;
    }

    /**
     * Failures become RuntimeException, which addBigStream's general catch turns into an
     * IOException.
     */
    private void doBlockUpload(CloudBlockBlob blob, InputStream inputStream, BlobRequestOptions requestOptions, long bytesToRead,
                               String blockId) {
        try {
            blob.uploadBlock(blockId, inputStream, bytesToRead, null, requestOptions, null);
        } catch (StorageException | IOException e) {
            String message = "Failure occurred during blob upload";
            log.error(e.getMessage());
            log.debug(message, e);
            throw new RuntimeException(message, e);
        }
    }

    private long resolveAmountOfBytesToRead(long bytesLeft) {
        // Full blocks until the last one, which takes whatever remains.
        return (bytesLeft >= multipartElementSize) ? multipartElementSize : bytesLeft;
    }

    private String addBlockToList(List<BlockEntry> blockList) {
        // Zero-padding to seven digits keeps every block id the same length, which Azure requires
        // within one blob. Block 3 encodes "BlockId0000003" as Base64.
        final String blockId = Base64.encode(String.format("BlockId%07d", blockList.size() + 1).
                getBytes(StandardCharsets.UTF_8));
        BlockEntry block = new BlockEntry(blockId);
        blockList.add(block);
        return blockId;
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in AzureBlobStorageProvider binary provider, returning infinite " +
                "storage info");
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        // Always accessible
        return true;
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        String sha1 = request.getSha1();
        try {
            String fullPath = path + PATH_SEPARATOR + FilePersistenceHelper.getRelativePath(sha1);
            log.debug("Starting to Delete from container {}: '{}'", containerName, fullPath);
            CloudBlockBlob blob = container.getBlockBlobReference(fullPath);
            blob.deleteIfExists();
            log.debug("Finished to Delete from container {}: '{}'", containerName, fullPath);
            return true;
        } catch (Exception e) {
            String message = String.format("Failed to delete blob '%s' from azure blob storage", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * The container is discarded, and a failure is only logged.
     */
    public void createContainer(String bucketName) {
        getContainer(bucketName);
    }

    /**
     * Any error is logged and reported as the container existing.
     */
    public boolean doesContainerExist(String bucketName) {
        try {
            return serviceClient.getContainerReference(bucketName).exists();
        } catch (Exception e) {
            String msg = "Failed to check if container exist, container" + bucketName + ". " + e.getMessage();
            log.debug(msg, e);
            log.warn(msg);
            return true;
        }
    }

    private void testAzureBlobStorageConnection() {
        CommonCloudProviderMethods.test(this, containerName,
                getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getArtifactoryDataDir());
    }

    private void permittedByLicense() {
        // Skip the license check until the context is ready
        if (!contextReady) {
            return;
        }
        // Runs only after contextCreated; what happens when the check fails is up to
        // assertPermitted.
        String errorMessage = "Azure Blob Storage binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    /**
     * Buffers a stream of unknown length to a local file, wraps the file with the original
     * checksums and headers, and uploads it as one request or in blocks by size.
     */
    private String saveToTempFileAndUpload(BinaryStream binaryStream) {
        String sha1 = null;
        File tempFile = null;

        try {
            tempFile = TmpFileHelper.createTempFile(tempBinariesDir);

            FilePersistenceHelper.saveStreamToTempFile(binaryStream, tempFile);

            try (BinaryStream preProcessStream = new PreProcessChecksumBinaryStream(tempFile, binaryStream.getSha1(),
                    binaryStream.getSha2(),
                    binaryStream.getMd5(), binaryStream.getLength())) {
                preProcessStream.getHeaders().putAll(binaryStream.getHeaders());
                // sha1 stays null if a failure happens before this line, which makes the handler
                // report a temp-file save error instead of an upload error.
                sha1 = preProcessStream.getSha1();

                // upload stream
                uploadStream(preProcessStream.getStream(), binaryStream.getSha1(),
                        binaryStream.getMd5(), binaryStream.getLength());
            }
        } catch (Exception e) {
            // The handler always throws, so the return below runs only on success.
            AzureBlobStorageBinaryProviderUtils.handleExceptionDuringUploadViaLocalTempFile(sha1, tempFile, e, log);
        } finally {
            // Removes the local buffer whether the upload worked or not.
            CommonCloudProviderMethods.deleteTempFile(tempFile);
        }

        return sha1;
    }

    @Override
    public void contextCreated() {
        contextReady = true;
    }

    @Override
    public void contextDestroyed() {
        contextReady = false;
    }
}
