package org.jalrenor.storage.binstore.providers.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.Sha1Sha2Md5ChecksumInputStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.FileProviderStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves binaries in files and tells where a binary lives in a folder of binaries.
 */
public final class FilePersistenceHelper {
    private static final Logger log = LoggerFactory.getLogger(FilePersistenceHelper.class);
    public static final String CONTENT_LENGTH = "Content-Length";

    private FilePersistenceHelper() {
    }

    public static String getRelativePath(String sha1) {
        return getRelativePath(sha1, 2);
    }

    /**
     * @return {@code <first prefixLength characters>/<name>}, or the name alone when prefixLength is 0
     */
    public static String getRelativePath(String name, int prefixLength) {
        return prefixLength == 0 ? name : name.substring(0, prefixLength) + "/" + name;
    }

    /**
     * Copies the binary into the temp file, computing its checksums and length on the way, and checks the length
     * against the {@value #CONTENT_LENGTH} header when it has one.
     */
    public static BinaryElement saveStreamToTempFile(BinaryStream in, File tempFile) throws IOException {
        InputStream source = in.getStream();
        try (Sha1Sha2Md5ChecksumInputStream checksums = new Sha1Sha2Md5ChecksumInputStream(source);
             OutputStream out = new FileOutputStream(tempFile)) {
            IOUtils.copy(checksums, out);
            String contentLength = in.getHeaders().get(CONTENT_LENGTH);
            if (StringUtils.isNumeric(contentLength) && Long.parseLong(contentLength) != checksums.getTotalBytesRead()) {
                throw new StreamLengthMissMatchException(Long.parseLong(contentLength), checksums.getTotalBytesRead());
            }
            return new BinaryElementImpl(checksums.getSha1(), checksums.getSha2(), checksums.getMd5(),
                    checksums.getTotalBytesRead(), in.getHeaders());
        }
    }

    /**
     * Like {@link #saveStreamToTempFile(BinaryStream, File)}; with the local integrity check it also reads the temp
     * file back and fails when its sha1 or length is not the one of the bytes received.
     */
    public static BinaryElement saveStreamToTempFile(BinaryStream in, File tempFile, boolean localIntegrityCheck)
            throws IOException {
        BinaryElement binary = saveStreamToTempFile(in, tempFile);
        if (localIntegrityCheck) {
            String fileSha1;
            try (InputStream file = Files.newInputStream(tempFile.toPath())) {
                fileSha1 = DigestUtils.sha1Hex(file);
            }
            if (!fileSha1.equals(binary.getSha1()) || tempFile.length() != binary.getLength()) {
                throw new IOException(String.format("Local integrity check of temp file '%s' failed: received sha1 " +
                        "%s and %d bytes, file has sha1 %s and %d bytes", tempFile.getAbsolutePath(),
                        binary.getSha1(), binary.getLength(), fileSha1, tempFile.length()));
            }
        }
        return binary;
    }

    /**
     * Moves the saved binary to its place in the folder of binaries, unless it is already there.
     *
     * @return the pre file, which no longer exists once moved: the caller deletes it when it still does
     */
    public static File persistFile(BinaryElement binary, File preFile, FileProviderStrategy target) throws IOException {
        File destination = target.getFile(binary.getSha1());
        if (destination.exists()) {
            log.debug("Binary {} is already in '{}'", binary.getSha1(), destination.getAbsolutePath());
            return preFile;
        }
        Files.createDirectories(destination.getParentFile().toPath());
        try {
            try {
                Files.move(preFile.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(preFile.toPath(), destination.toPath());
            }
        } catch (FileAlreadyExistsException e) {
            log.debug("Binary {} was put in '{}' meanwhile", binary.getSha1(), destination.getAbsolutePath());
        }
        return preFile;
    }
}
