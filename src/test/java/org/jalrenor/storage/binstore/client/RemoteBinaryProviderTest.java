/*
 * Tests node A's remote provider against node B, a state-aware store in its own folder that
 * BinaryStoreServer serves. Each test starts a fresh node B in startNodeB and closes its server
 * afterwards. The remote helper builds node A's one-provider chain in a separate folder, so node A
 * holds no binaries of its own. The tests cover reads, deletes and refused adds through type
 * "remote", the token check of type "testing-remote", and the provider going inactive while the
 * server is down and active again only once checkPeriod has passed.
 */
package org.jalrenor.storage.binstore.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.stubs.BinaryStoreServer;
import org.jalrenor.stubs.StandInTokenIssuer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteBinaryProviderTest {
    /**
     * The server checks tokens with this issuer, and the token test asks the same issuer for the
     * right token, so both use the same join key.
     */
    private static final StandInTokenIssuer ISSUER = new StandInTokenIssuer(StandInTokenIssuer.DEFAULT_JOIN_KEY);
    @TempDir
    File dir;
    private BinaryProviderBase nodeB;
    private BinaryStoreServer server;

    @BeforeEach
    void startNodeB() throws Exception {
        nodeB = TestChains.build(new File(dir, "b"), "chain=store", "store.type=state-aware",
                "store.binariesDir=" + new File(dir, "b/files"));
        // Port 0 lets the server pick a free port; getUrl gives the real address, which the
        // down-and-up test reads back to restart on that same port.
        server = new BinaryStoreServer(nodeB, ISSUER, 0);
    }

    @AfterEach
    void stopNodeB() {
        server.close();
    }

    /**
     * Builds a chain from three fixed lines followed by the extras. For example,
     * remote("testing-remote", "nodeb.token=wrong") gives four lines, with the token last.
     */
    private BinaryProviderBase remote(String type, String... extra) {
        String[] lines = new String[extra.length + 3];
        lines[0] = "chain=nodeb";
        lines[1] = "nodeb.type=" + type;
        lines[2] = "nodeb.remoteUrl=" + server.getUrl();
        System.arraycopy(extra, 0, lines, 3, extra.length);
        return TestChains.build(new File(dir, "a"), lines);
    }

    private static BinaryElementRequestImpl request(String sha1) {
        return new BinaryElementRequestImpl(sha1);
    }

    @Test
    void readsAndDeletesBinariesOnTheRemoteNodeAndRefusesToAddWithoutLicense() throws Exception {
        BinaryProviderBase chain = remote("remote");
        byte[] data = new byte[20_000];
        data[7] = 7;
        // The binary is added straight to node B, so node A can only see it through the remote
        // provider.
        String sha1 = nodeB.addStream(TestChains.stream(data)).getSha1();

        assertTrue(chain.exists(request(sha1)).exists());
        try (InputStream in = chain.getStream(request(sha1))) {
            assertArrayEquals(data, in.readAllBytes());
        }
        String missing = DigestUtils.sha1Hex("missing");
        assertFalse(chain.exists(request(missing)).exists());
        assertThrows(BinaryNotFoundException.class, () -> chain.getStream(request(missing)));
        assertTrue(chain.isAccessible(Map.of()));
        assertTrue(chain.getStorageInfo().getTotalSpace() > 0);

        // The add must fail before any bytes reach node B, which the next check confirms for the
        // sha1 of the refused content.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> chain.addStream(TestChains.stream("new".getBytes())));
        assertEquals("Remote binary provider is supported only with HA license", refused.getMessage());
        assertFalse(nodeB.exists(request(DigestUtils.sha1Hex("new"))).exists());

        // Unlike the add, a delete passes through and removes the binary on node B itself.
        assertTrue(chain.delete(request(sha1)));
        assertFalse(nodeB.exists(request(sha1)).exists());
    }

    @Test
    void testingRemoteSendsItsTokenAndTheNodeRefusesAWrongOne() throws Exception {
        String sha1 = nodeB.addStream(TestChains.stream(new byte[]{1, 2})).getSha1();

        // The token is issued for the server's own URL with a null second argument, matching what
        // the server accepts.
        BinaryProviderBase right = remote("testing-remote", "nodeb.token=" + ISSUER.getToken(server.getUrl(), null));
        assertTrue(right.exists(request(sha1)).exists());

        BinaryProviderBase wrong = remote("testing-remote", "nodeb.token=wrong");
        BinaryStorageException refused = assertThrows(BinaryStorageException.class,
                () -> wrong.exists(request(sha1)));
        // The node's 401 comes back as the status code of the exception, while isAccessible
        // reports false instead of throwing.
        assertEquals(401, refused.getStatusCode());
        assertFalse(wrong.isAccessible(Map.of()));
    }

    @Test
    void goesInactiveWhileTheNodeIsDownAndActiveAgainAfterCheckPeriod() throws Exception {
        // A checkPeriod of 1000 ms sets the wait before another activation attempt; the port is
        // kept so that a restarted server answers at the URL the chain already holds.
        RemoteBinaryProvider chain = (RemoteBinaryProvider) remote("remote", "nodeb.checkPeriod=1000");
        int port = URI.create(server.getUrl()).getPort();
        server.close();

        BinaryStorageException down = assertThrows(BinaryStorageException.class,
                () -> chain.exists(request(DigestUtils.sha1Hex("x"))));
        // getUrl still gives the closed server's address, which the message must contain; the
        // second argument prints the real message if the check fails.
        assertTrue(down.getMessage().startsWith("Could not reach remote node " + server.getUrl()), down.getMessage());
        assertFalse(chain.isReadActive());

        server = new BinaryStoreServer(nodeB, ISSUER, port);
        // The node is back, but less than checkPeriod has passed since the failure, so no attempt
        // is made. The 1100 ms sleep passes the 1000 ms period, and the next attempt succeeds.
        assertFalse(chain.tryToActivate(), "asks again only after checkPeriod");
        Thread.sleep(1100);
        assertTrue(chain.tryToActivate());
        assertTrue(chain.isReadActive());
    }
}
