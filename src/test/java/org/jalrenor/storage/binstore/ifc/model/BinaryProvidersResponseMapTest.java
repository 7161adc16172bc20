/*
 * Checks that one exists call fills a single BinaryProvidersResponseMap with a state from each
 * provider of the chain, keyed by provider name in chain order. A read through the chain still
 * finds a binary held only further down. A DELETING state from any provider makes the binary count
 * as absent, even when another provider reports PRESENT.
 */
package org.jalrenor.storage.binstore.ifc.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryProvidersResponseMapTest {
    @TempDir
    File dir;

    @Test
    void everyProviderOfTheChainAnswersIntoTheSameMap() throws Exception {
        BinaryProviderBase chain = TestChains.build(dir, "chain=cache", "cache.type=state-aware",
                "cache.binariesDir=cache", "cache.provider=store", "store.type=state-aware", "store.binariesDir=store");
        // next() is the store below the cache, so the binary lands only in the store and the cache
        // must answer NOT_PRESENT.
        String sha1 = chain.next().addStream(TestChains.stream(new byte[]{1, 2, 3})).getSha1();

        BinaryElementRequestImpl request = new BinaryElementRequestImpl(sha1);
        BinaryProvidersResponseMap response = chain.exists(request);
        assertTrue(response.exists());
        assertEquals(Map.of("cache", BinaryElementState.NOT_PRESENT, "store", BinaryElementState.PRESENT),
                response.getStates());
        // Map equality ignores order, so the key order, cache before store, is checked separately.
        assertEquals(List.of("cache", "store"), List.copyOf(response.getStates().keySet()));
        try (InputStream in = chain.getStream(new BinaryElementRequestImpl(sha1))) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        assertFalse(chain.exists(new BinaryElementRequestImpl("0000000000000000000000000000000000000000")).exists());
    }

    @Test
    void aBinaryThatSomeProviderIsDeletingDoesNotExist() {
        BinaryElementRequestImpl request = new BinaryElementRequestImpl("ab");
        // States are put into the request's own response map by hand, without any chain.
        request.response().addResponse("eventual", BinaryElementState.DELETING, request);
        request.response().addResponse("store", BinaryElementState.PRESENT, request);
        // The DELETING state outweighs the PRESENT state from the other provider.
        assertFalse(request.exists());
    }
}
