/*
 * Describes a binary held in a local file. Its checksums and length either come from the caller or
 * are computed up front by reading the whole file once through the checksum stream. The content
 * stream is opened on first request and then reused, and close shuts only that stream.
 */
package org.jalrenor.storage.binstore.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * A binary kept in a local file, whose checksums and length are known before it is streamed.
 * The file is opened when its stream is asked for, and is not deleted on close.
 */
@Getter
public class PreProcessChecksumBinaryStream implements BinaryStream {
    private final File file;
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final Map<String, String> headers = new HashMap<>();
    private InputStream stream;

    public PreProcessChecksumBinaryStream(File file) throws IOException {
        this.file = file;
        // The file is read to its end into a sink that discards the bytes, so construction costs
        // one full pass over the file. Try-with-resources closes the file even if the read fails.
        try (Sha1Sha2Md5ChecksumInputStream in = new Sha1Sha2Md5ChecksumInputStream(new FileInputStream(file))) {
            IOUtils.copy(in, NullOutputStream.INSTANCE);
            this.sha1 = in.getSha1();
            this.sha2 = in.getSha2();
            this.md5 = in.getMd5();
            this.length = in.getTotalBytesRead();
        }
    }

    /**
     * The values are taken as given, with no check against the file.
     */
    public PreProcessChecksumBinaryStream(File file, String sha1, String sha2, String md5, long length) {
        this.file = file;
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
    }

    @Override
    public BinaryElement getBinaryElement() {
        // The element receives its own copy of the current headers.
        return new BinaryElementImpl(sha1, sha2, md5, length, headers);
    }

    @Override
    public synchronized InputStream getStream() {
        // Synchronized with close, so concurrent callers share one FileInputStream instead of each
        // opening the file. An open failure is rethrown as UncheckedIOException.
        if (stream == null) {
            try {
                stream = new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return stream;
    }

    @Override
    public synchronized void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }
}
