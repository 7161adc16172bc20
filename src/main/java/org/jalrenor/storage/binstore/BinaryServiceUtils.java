package org.jalrenor.storage.binstore;

import org.apache.commons.lang3.math.NumberUtils;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;

public final class BinaryServiceUtils {

    private BinaryServiceUtils() {
    }

    /**
     * @return the length of the binary known before it is read: that of its file, else its Content-Length header;
     * -1 when unknown
     */
    public static long resolveContentLength(BinaryStream binaryStream) {
        if (binaryStream instanceof PreProcessChecksumBinaryStream fileStream) {
            return fileStream.getLength();
        }
        return NumberUtils.toLong(binaryStream.getHeaders().get(FilePersistenceHelper.CONTENT_LENGTH), -1);
    }
}
