/*
 * Drives a state-aware-s3 provider against an S3Proxy that serves from a temp folder. The test
 * stops the proxy and starts it again to see the provider's read state and accessibility follow
 * it. Writes are disabled in its config, so the test also checks the refusal message and that
 * write stays inactive while the storage is up.
 */
package org.jalrenor.storage.binstore.providers.stateaware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.type.s3.S3Proxy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@code state-aware-s3} against its own s3proxy on a folder, which the test stops and starts again.
 */
class StateAwareS3BinaryProviderTest {
    @TempDir
    File dir;

    /**
     * The services go out through a one-element array, so the finally block can destroy the
     * context even if the build or the cast fails. The name "state" passed to params is the one
     * the expected refusal message shows.
     */
    private StateAwareS3BinaryProvider chain(S3Proxy s3Proxy, BinaryProviderServices[] services, String... extra) {
        List<String> lines = new ArrayList<>(List.of("chain=s3", "s3.type=state-aware-s3", "s3.checkPeriod=0"));
        lines.addAll(List.of(s3Proxy.params("s3", "state")));
        lines.addAll(List.of(extra));
        services[0] = TestChains.services(TestChains.config(lines.toArray(String[]::new)), new File(dir, "data"));
        return (StateAwareS3BinaryProvider) TestChains.build(services[0]);
    }

    @Test
    void goesInactiveWhenTheStorageIsDownAndActiveWhenItIsBack() throws Exception {
        S3Proxy s3Proxy = S3Proxy.start(new File(dir, "buckets"));
        BinaryProviderServices[] services = new BinaryProviderServices[1];
        try {
            StateAwareS3BinaryProvider s3 = chain(s3Proxy, services, "s3.writeEnabled=false");
            // The sha1 of "state" was never stored, so exists is false while the storage is up.
            String sha1 = DigestUtils.sha1Hex("state");
            assertTrue(s3.isAccessible(Map.of()));
            assertFalse(s3.exists(new BinaryElementRequestImpl(sha1)).exists());
            assertFalse(s3.isWriteActive(), "writes are disabled");
            assertEquals("Write operations on state are inactive since write is disabled.", assertThrows(
                    BinaryStorageException.class, () -> s3.addStream(TestChains.stream(new byte[1]))).getMessage());

            s3Proxy.stop();
            // Once the proxy is stopped, exists throws, and afterwards the provider reports itself
            // read-inactive and not accessible.
            assertThrows(RuntimeException.class, () -> s3.exists(new BinaryElementRequestImpl(sha1)));
            assertFalse(s3.isReadActive());
            assertFalse(s3.isAccessible(Map.of()));

            // The same proxy instance starts again, and with checkPeriod 0 the very next calls
            // find the provider accessible and read-active.
            s3Proxy.start();
            assertTrue(s3.isAccessible(Map.of()));
            assertTrue(s3.isReadActive());
            assertFalse(s3.exists(new BinaryElementRequestImpl(sha1)).exists());
        } finally {
            // services stays null when building failed before it was set; the context is destroyed
            // before the proxy is closed.
            if (services[0] != null) {
                services[0].contextDestroyed();
            }
            s3Proxy.close();
        }
    }
}
