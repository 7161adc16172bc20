package org.jalrenor.storage.binstore.providers.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.Sha1Sha2Md5ChecksumInputStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * Saves binaries in files and tells where a binary lives in a folder of binaries.
 */
public final class FilePersistenceHelper {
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
}
