package org.jalrenor.type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.type.exception.CloudProviderConnectivityException;

/**
 * Utility class for handling common cloud provider methods.
 */
@Slf4j
@UtilityClass
public final class CommonCloudProviderMethods {

    /**
     * Tests the connection to the cloud storage provider by writing, reading, and deleting a test file.
     *
     * @param binaryProvider The provider for the binary object.
     * @param containerName  The name of the container, used in the error message.
     * @param dataDir        The data directory where the test file should be stored.
     * @throws CloudProviderConnectivityException If the test fails.
     */
    public static void test(BinaryProvider binaryProvider, String containerName, File dataDir) {
        FileOutputStream fileOutputStream = null;
        File uuidFile = null;
        InputStream stream = null;
        try {
            File dir = new File(dataDir, "testProvider-startup");
            if (!dir.exists()) {
                // mkdir creates only the last level, so dataDir itself must already exist.
                boolean mkdir = dir.mkdir();
                if (mkdir == false) {
                    throw new CloudProviderConnectivityException("Failed to test connection with blob store. Reason: couldn't create directory : " + dataDir.getAbsolutePath());
                }
            }
            // Random content gives a SHA-1 unlikely to match an existing blob, so the read-back
            // and delete touch only this run's object.
            String outUUID = UUID.randomUUID().toString();
            uuidFile = new File(dir, outUUID);
            fileOutputStream = new FileOutputStream(uuidFile);
            fileOutputStream.write(outUUID.getBytes(StandardCharsets.UTF_8));
            fileOutputStream.flush();
            BinaryElement binary = binaryProvider.addStream(new PreProcessChecksumBinaryStream(uuidFile));
            stream = binaryProvider.getStream(new BinaryElementRequestImpl(binary.getSha1()));
            // A UUID string is 36 ASCII bytes, so one 1024-byte read holds it. IOUtils.read keeps
            // reading until the buffer fills or the stream ends, and an empty stream yields an
            // empty string and a mismatch.
            byte[] buffer = new byte[1024];
            int read = IOUtils.read(stream, buffer);
            String inUUID = new String(buffer, 0, read, StandardCharsets.UTF_8);
            if (!outUUID.equals(inUUID)) {
                throw new CloudProviderConnectivityException("Failed to test connection with "
                        + binaryProvider.getClass().getSimpleName() + " server. Reason found mismatch between remote file "
                        + inUUID + " and local file: " + uuidFile.getAbsolutePath());
            }
            // A failed remote delete is only logged, and the test still passes.
            boolean delete = binaryProvider.delete(new BinaryElementRequestImpl(binary.getSha1()));
            if (!delete) {
                log.error("Failed to delete {} file from cloud storage during startup test", inUUID);
            }
        } catch (Exception ex) {
            // Also catches the mismatch exception thrown above, which then becomes the cause of
            // this one.
            throw new CloudProviderConnectivityException("Failed to test connection with" + binaryProvider.getClass().getSimpleName()
                    + ", container:" + containerName, ex);
        } finally {
            // The local file is removed on every path, but the remote copy is deleted only when
            // the read-back matched.
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(stream);
            deleteFile(uuidFile, binaryProvider.getClass().getSimpleName() + " startup test");

        }
    }

    /**
     * Deletes a temp upload file with error handling.
     *
     * @param tempFile The file to delete.
     */
    public static void deleteTempFile(File tempFile) {
        deleteFile(tempFile, "temporary upload");
    }

    /**
     * Deletes a file with error handling.
     *
     * @param file    The file to delete.
     * @param context Description of the operation, used in the log message.
     */
    public static void deleteFile(File file, String context) {
        if (file != null) {
            try {
                // A missing file is not an error, and failures are only logged, so cleanup in a
                // finally block never replaces the original exception.
                Files.deleteIfExists(file.toPath());
            } catch (Exception ex) {
                log.warn("Failed to delete file: {} during {}", file.getAbsolutePath(), context);
                log.debug("", ex);
            }
        }
    }

    /**
     * Encodes the provided artifact name for use as a content disposition in a signed URL
     */
    public static String getContentDisposition(String artifactName) {
        if (StringUtils.isEmpty(artifactName)) {
            throw new IllegalStateException("Filename is empty, can't generate signed url without it.");
        }
        // URLEncoder turns spaces into '+', and swapping them for %20 keeps spaces in the name,
        // while a literal '+' is already %2B. Example: "my file+1.txt" gives
        // attachment;filename="my%20file%2B1.txt".
        String resultingArtifactName = URLEncoder.encode(artifactName, StandardCharsets.UTF_8).replace("+", "%20");
        return "attachment;filename=\"" + resultingArtifactName + "\"";
    }

    /**
     * Check that 'signedUrlExpirySeconds' parameter is set to a positive integer.
     * If not, log an error and return false
     */
    public static boolean isSignedUrlExpiryValid(int signedUrlExpirySeconds, String providerId) {
        // Zero and negative values are rejected by returning false, not by throwing.
        if (signedUrlExpirySeconds < 1) {
            log.error("Provider {} " +
                    "cannot generate signed url since 'signedUrlExpirySeconds' parameter is " +
                    "not set to a positive integer in provider configuration", providerId);
            return false;
        }
        return true;
    }

    /**
     * @return true if the element's headers contain the internal signed url marker, false otherwise
     */
    public static boolean isInternalSignedUrlRequest(@NonNull BinaryElement binaryElement) {
        // Only the key's presence counts; its value is ignored.
        return binaryElement.getHeaders() != null && binaryElement.getHeaders().containsKey("INTERNAL_SIGNED_URL_MARKER");
    }

    /**
     * Provides the internal signed url headers with their prefix removed, excluding the marker header
     */
    public static Stream<Map.Entry<String, String>> getInternalSignedUrlHeadersStream(@NonNull Map<String, String> requestHeaders) {
        // The marker shares the prefix, so it is dropped first. Example:
        // "INTERNAL_SIGNED_URL_Content-Type" becomes "Content-Type".
        return requestHeaders.entrySet().stream()
                .filter(e -> !e.getKey().equals("INTERNAL_SIGNED_URL_MARKER"))
                .filter(e -> e.getKey().startsWith("INTERNAL_SIGNED_URL_"))
                .map(e -> Map.entry(e.getKey().substring("INTERNAL_SIGNED_URL_".length()), e.getValue()));
    }
}
