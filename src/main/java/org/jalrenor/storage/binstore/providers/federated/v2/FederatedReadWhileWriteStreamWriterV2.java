/*
 * Writes a remote stream to a temp file for read-while-write access. It reserves the expected
 * length under the FEDERATION_V2 temp-folder quota when constructed, and it cannot move its temp
 * file to a cached location.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriter;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

@Slf4j
public class FederatedReadWhileWriteStreamWriterV2 extends CommonReadWhileWriteStreamWriter {

    public FederatedReadWhileWriteStreamWriterV2(InputStream in, File tempFile,
                                                 ClosedAction closedAction, @Nullable String expectedSha1, long expectedLength) throws IOException {
        super(in, tempFile, closedAction, expectedSha1, false);

        // Allocate space on the temp-filesystem of the federation v2
        TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.FEDERATION_V2, tempFile, expectedLength);
    }

    @Override
    protected boolean myAfterClose() {
        return true;
    }

    /**
     * Always throws UnsupportedOperationException, so callers must not ask this writer to promote
     * its temp file into a cache.
     */
    @Override
    public void moveTempFileTo(File cachedFile) {
        // Not supported by this writer
        throw new UnsupportedOperationException();
    }
}
