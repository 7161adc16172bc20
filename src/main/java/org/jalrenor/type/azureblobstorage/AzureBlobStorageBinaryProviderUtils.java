/*
 * Static helpers for the Azure blob provider: the parameter key names, the protocol prefix, blob
 * paths built from a sha1 under an optional prefix, debug progress for block uploads, turning
 * upload failures into logged exceptions, mapping a retrieval tier to a rehydrate priority, and
 * detecting archive-tier requests from headers.
 */
package org.jalrenor.type.azureblobstorage;

import com.azure.storage.blob.models.AccessTier;
import com.azure.storage.blob.models.RehydratePriority;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.util.Map;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.StorageException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;

public class AzureBlobStorageBinaryProviderUtils {

    public static final String PARAM_ACCOUNT_NAME = "accountName";
    public static final String PARAM_ACCOUNT_KEY = "accountKey";
    public static final String PARAM_TENANT_ID = "tenantId";
    public static final String PARAM_CLIENT_ID = "clientId";
    public static final String PARAM_CLIENT_SECRET = "clientSecret";
    public static final String PARAM_SAS_TOKEN = "sasToken";
    public static final String PARAM_HTTPS = "httpsOnly";
    public static final String PARAM_ENDPOINT = "endpoint";
    public static final String PARAM_USER_DELEGATION_TTL_MINUTES = "userDelegationTTLMinutes";
    public static final String PARAM_USER_DELEGATION_KEY_EXPIRY_THRESHOLD = "userDelegationExpiryThresholdMinutes";
    public static final String PARAM_SIGNED_URL_EXPIRY_SECONDS = "signedUrlExpirySeconds";
    public static final String PARAM_MULTIPART_LIMIT = "multiPartLimit";
    public static final String PARAM_MULTIPART_ELEMENT_SIZE = "multipartElementSize";
    private static final String HTTPS = "https://";
    private static final String HTTP = "http://";
    public static final String PATH_SEPARATOR = "/";

    /**
     * Holds only static members, so the private constructor blocks instantiation.
     */
    private AzureBlobStorageBinaryProviderUtils() {
    }

    public static String getProtocol(boolean httpsOnly) {
        return httpsOnly ? HTTPS : HTTP;
    }

    /**
     * A blank prefix (null, empty or whitespace) gives the relative path alone. Otherwise the
     * prefix is joined to it with "/", so prefix "bin" gives "bin/" followed by the relative path.
     */
    public static String getPathInContainer(@NonNull String sha1, @Nullable String prefix) {
        String fullPath;
        String relativePath = FilePersistenceHelper.getRelativePath(sha1);
        if (StringUtils.isNotBlank(prefix)) {
            fullPath = String.join(PATH_SEPARATOR, prefix, relativePath);
        } else {
            fullPath = relativePath;
        }
        return fullPath;
    }

    public static void traceProgress(long fileSize, int blockNumber, long multipartElementSize, Logger log) {
        // The size check guards the divisions below against division by zero.
        if (log.isDebugEnabled() && (multipartElementSize > 0)) {
            // Ceiling division: fileSize 25 and element size 10 give 25/10 = 2, and the remainder
            // 5 adds one block, so 3 blocks in all.
            int totalNumberOfBlocks = (int) (fileSize / multipartElementSize);
            totalNumberOfBlocks = (fileSize % multipartElementSize == 0) ? totalNumberOfBlocks : totalNumberOfBlocks + 1;
            // With 3 blocks, block 2 gives 66.67, which the format rounds to "67%".
            float percentDone = ((float) blockNumber / totalNumberOfBlocks) * 100;
            log.debug("blockId: {}. {} done.", blockNumber, String.format("%.0f%%", percentDone));
        }
    }

    public static void handleExceptionDuringUpload(@Nullable String sha1, @Nullable String blobName, @NonNull Exception e, @NonNull Logger log)
            throws BinaryStorageException {
        // A null sha1 means the direct upload failed; a non-null sha1 means the copy to the
        // sha1-based location failed, and the message says so.
        String message = (sha1 == null) ? String.format("Unable to upload blob %s", blobName) : String.format(
                "Unable to copy blob %s to correct location. sha1 is %s", blobName, sha1);

        ExceptionLogUtils.debugOrError(log, message, e);
        // Always throws, so callers never continue after this call.
        throw new BinaryStorageException(message, e);
    }


    public static void handleExceptionDuringUploadViaLocalTempFile(
            @Nullable String sha1, @Nullable File tempFile, @NonNull Exception e, @NonNull Logger log) {
        String tempFileName = tempFile == null ? "[UNKNOWN]" : tempFile.getName();
        String message = (sha1 == null) ?
                String.format("Failed to upload binary to Azure blob storage: " + "unable to save a binary to local temp file %s",
                        tempFileName) :
                String.format("Failed to upload binary %s to Azure blob storage", sha1);
        ExceptionLogUtils.debugOrError(log, message, e);
        // Always throws; StorageException is unchecked here, since the method declares no throws
        // clause.
        throw new StorageException(message, e);
    }

    @Nonnull
    public static RehydratePriority getRehydratePriority(@Nullable String retrievalTier) {
        // Matches on the exact, case-sensitive string form of each priority; a null or unknown
        // tier falls back to STANDARD.
        return RehydratePriority.values().stream().filter(
                rp -> rp.toString().equals(retrievalTier)).findFirst().orElse(RehydratePriority.STANDARD);
    }

    public static boolean isArchiveRequest(@Nullable Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return false;
        }
        // Only the storage-type header counts, and it must equal the string form of
        // AccessTier.ARCHIVE exactly; a null or empty map or value gives false.
        String storageType = headers.get(BinaryElementHeaders.STORAGE_TYPE.getHeaderName());
        return (!com.amazonaws.util.StringUtils.isNullOrEmpty(storageType) && AccessTier.ARCHIVE.toString()
                .equals(storageType));
    }
}
