package org.jalrenor.storage.binstore.multi;

import com.github.benmanes.caffeine.cache.LoadingCache;

import java.io.InputStream;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares one download of a binary among its concurrent requests: the subclass builds the cache whose loader starts
 * the download of a sha1, and every request gets its own reader of that download.
 */
public abstract class AbstractInputStreamHandler implements InputStreamHandler {
    private static final Logger log = LoggerFactory.getLogger(AbstractInputStreamHandler.class);
    private static final int MAX_ATTEMPTS = 3;

    protected LoadingCache<InputStreamHandlerKey, ConcurrentReadWhileWriteStream> concurrentReaderWriteHolder;

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        InputStreamHandlerKey key = new InputStreamHandlerKey(request);
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            ConcurrentReadWhileWriteStream stream = concurrentReaderWriteHolder.get(key);
            InputStream reader = stream.newReader();
            if (reader != null) {
                return reader;
            }
            // The download ended between the look-up and the new reader: start another one
            log.debug("Shared download of {} already closed, starting a new one", key.getSha1());
            concurrentReaderWriteHolder.asMap().remove(key, stream);
        }
        throw new IllegalStateException("Could not join a download of " + key.getSha1());
    }
}
