/*
 * Wraps a stream so that each byte read through it updates a sha1, a sha256 and an md5 digest and
 * a byte count. Once the wrapped stream reports its end, or this stream is closed, end() turns the
 * digests into hex strings a single time. The checksum getters throw until then, so callers read
 * to the end or close first. Single-byte reads and skips go through the array read, so no byte
 * bypasses the digests.
 */
package org.jalrenor.storage.binstore.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import lombok.Getter;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * Computes the sha1, sha256 and md5 of every byte read through it, and counts them.
 */
public class Sha1Sha2Md5ChecksumInputStream extends FilterInputStream {
    private final MessageDigest sha1 = DigestUtils.getSha1Digest();
    private final MessageDigest sha2 = DigestUtils.getSha256Digest();
    private final MessageDigest md5 = DigestUtils.getMd5Digest();
    @Getter
    private long totalBytesRead;
    @Getter
    private boolean endOfStream;
    private String sha1Value;
    private String sha2Value;
    private String md5Value;

    public Sha1Sha2Md5ChecksumInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        byte[] single = new byte[1];
        int read = read(single, 0, 1);
        // The mask turns the signed byte into 0 to 255, so a byte of 0xFF is not taken for the end
        // of stream.
        return read < 0 ? -1 : single[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        // A read of 0 bytes neither updates the digests nor ends the stream.
        if (read > 0) {
            sha1.update(b, off, read);
            sha2.update(b, off, read);
            md5.update(b, off, read);
            totalBytesRead += read;
        } else if (read < 0) {
            end();
        }
        return read;
    }

    /**
     * A reader that closes the stream is done with it (the AWS SDK v2 reads just the length it was given, then
     * closes): the checksums are those of the bytes read.
     */
    @Override
    public void close() throws IOException {
        super.close();
        // Bytes never read are not in the checksums, so they describe only what the reader
        // consumed.
        end();
    }

    private void end() {
        // MessageDigest.digest() resets the digest, so without this guard a later read of -1 after
        // a close would replace the values with checksums of no bytes.
        if (!endOfStream) {
            endOfStream = true;
            sha1Value = Hex.encodeHexString(sha1.digest());
            sha2Value = Hex.encodeHexString(sha2.digest());
            md5Value = Hex.encodeHexString(md5.digest());
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping reads the bytes so that they are still digested, at most one buffer per call;
        // at the end of the stream the -1 becomes 0 skipped.
        return Math.max(read(new byte[(int) Math.min(n, IOUtils.DEFAULT_BUFFER_SIZE)]), 0);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    public String getSha1() {
        return checksum(sha1Value);
    }

    public String getSha2() {
        return checksum(sha2Value);
    }

    public String getMd5() {
        return checksum(md5Value);
    }

    private String checksum(String value) {
        if (!endOfStream) {
            throw new IllegalStateException("Checksums are known only once the stream was read to its end");
        }
        return value;
    }
}
