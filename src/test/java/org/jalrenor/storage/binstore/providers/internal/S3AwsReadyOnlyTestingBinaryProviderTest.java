/*
 * Builds a chain of the read-only testing provider 'ro' over a state-aware folder 'fs'. The s3
 * parameters come from the S3Proxy extension. The test places an object in the bucket directly,
 * then checks that a delete leaves the bucket alone and writes a marker under the data folder. It
 * checks that the marker hides the binary from exists and getStream, and that a new add clears the
 * marker and stores the content in 'fs'.
 */
package org.jalrenor.storage.binstore.providers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.type.s3.S3Proxy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@code s3-readonly-testing} over a shared bucket of s3proxy: adds and deletes go to its next provider, and a delete
 * leaves a marker that hides the binary of the bucket until it is added again.
 */
@ExtendWith(S3Proxy.class)
class S3AwsReadyOnlyTestingBinaryProviderTest {
    @TempDir
    File dir;

    @Test
    void addsAndDeletesGoToTheNextProviderAndDeletesAreMarked(S3Proxy s3Proxy) throws Exception {
        List<String> lines = new ArrayList<>(List.of("chain=ro", "ro.type=s3-readonly-testing", "ro.provider=fs",
                "fs.type=state-aware", "fs.binariesDir=" + new File(dir, "fs")));
        // Adds the s3proxy connection lines for provider 'ro' with bucket "shared".
        lines.addAll(List.of(s3Proxy.params("ro", "shared")));
        BinaryProviderServices services = TestChains.services(TestChains.config(lines.toArray(String[]::new)),
                new File(dir, "data"));
        try {
            S3AwsReadyOnlyTestingBinaryProvider ro = (S3AwsReadyOnlyTestingBinaryProvider) TestChains.build(services);
            String shared = "in the shared bucket";
            String sha1 = DigestUtils.sha1Hex(shared);
            // The object is placed with the provider's own relative path for the sha1, so 'ro'
            // finds it without any add.
            s3Proxy.client().putObject("shared", ro.getRelativePath(sha1), shared);
            assertTrue(ro.exists(new BinaryElementRequestImpl(sha1)).exists());
            // This provider gives no signed URL even for a binary it holds.
            assertNull(ro.getSignedUrl(new BinaryElementRequestImpl(sha1)));

            assertTrue(ro.delete(new BinaryElementRequestImpl(sha1)));
            // The marker is a file named after the sha1 in the _deleted folder under
            // s3_shared_test in the data folder.
            assertTrue(new File(dir, "data/s3_shared_test/_deleted/" + sha1).isFile());
            assertTrue(s3Proxy.client().doesObjectExist("shared", ro.getRelativePath(sha1)), "the bucket is kept");
            // States are keyed by provider id, so only 'ro' reports the hidden binary as
            // NOT_PRESENT.
            assertEquals(Map.of("ro", BinaryElementState.NOT_PRESENT),
                    ro.exists(new BinaryElementRequestImpl(sha1)).getStates());
            assertThrows(BinaryNotFoundException.class, () -> ro.getStream(new BinaryElementRequestImpl(sha1)));

            // Adding the same content returns its sha1, removes the marker and writes to 'fs', so
            // exists is true again.
            assertEquals(sha1, ro.addStream(TestChains.stream(shared.getBytes(StandardCharsets.UTF_8))).getSha1());
            assertFalse(new File(dir, "data/s3_shared_test/_deleted/" + sha1).exists());
            assertTrue(ro.next().exists(new BinaryElementRequestImpl(sha1)).exists(), "added to the next provider");
            assertTrue(ro.exists(new BinaryElementRequestImpl(sha1)).exists());
        } finally {
            // Runs in finally so the services shut down even when an assertion fails.
            services.contextDestroyed();
        }
    }
}
