/*
 * Lets concurrent readers of the same binary share one remote download. On a miss, the Caffeine
 * cache keyed by InputStreamHandlerKey creates a ConcurrentReadWhileWriteStream whose writer
 * copies the remote stream into a new temp file in tempDir while readers consume it. Entries are
 * weakly held and expire after the parallel download window, and the writer's close action removes
 * its entry earlier.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.AbstractInputStreamHandler;
import org.jalrenor.storage.binstore.multi.ConcurrentReadWhileWriteStream;
import org.jalrenor.storage.binstore.multi.InputStreamHandlerKey;
import org.jalrenor.storage.binstore.providers.federated.FederatedBinaryProviderBase;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FederatedReadInputStreamHandlerV2 extends AbstractInputStreamHandler {
    private static final Logger log = LoggerFactory.getLogger(FederatedReadInputStreamHandlerV2.class);

    public FederatedReadInputStreamHandlerV2(long parallelDownloadWindowInMillis,
                                             @NonNull Supplier<String> traceIdSource,
                                             File tempDir,
                                             FederatedBinaryProviderBase provider,
                                             StorageMetricRegistry storageMetricRegistry) {
        // The remote download starts inside the loader, so it runs once per key while the entry is
        // alive; if it throws, the load fails and nothing is cached. The temp file suffix combines
        // the trace id with the request's repository key.
        concurrentReaderWriteHolder = Caffeine.newBuilder()
                .weakValues()
                .expireAfterWrite(parallelDownloadWindowInMillis, TimeUnit.MILLISECONDS)
                .build((InputStreamHandlerKey key) ->
                        new ConcurrentReadWhileWriteStream(new FederatedReadWhileWriteStreamWriterV2(
                                provider.runTaskOnRemotesWithException(key.getRequest()),
                                TmpFileHelper.createTempFile(tempDir, TmpFileHelper.buildSuffix(traceIdSource.get(), key.getRequest().getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()))),
                                () -> {
                                    log.debug("removing from holder: {}", key.getSha1());
                                    // Removing the entry on close means a later request for the
                                    // same key builds a new stream instead of receiving this one.
                                    concurrentReaderWriteHolder.invalidate(key);
                                },
                                key.getSha1(),
                                key.getRequest().getLength()
                        ), storageMetricRegistry));
    }
}
