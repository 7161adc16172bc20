/*
 * Shared base for the federated tests. Before each test it builds node B, a state-aware chain in
 * dir/b, adds ONE and TWO, keeps their sha1s and serves the chain. A subclass sets services for
 * node A; after each test those services are shut down, if set, and then node B's server is
 * closed.
 */
package org.jalrenor.storage.binstore.providers.federated;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.stubs.BinaryStoreServer;
import org.jalrenor.stubs.StandInTokenIssuer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Node B, the federation member: a state-aware chain holding two binaries, served on a free port; node A's services
 * are destroyed after each test.
 */
public abstract class NodeBFixture {
    protected static final byte[] ONE = {1, 2, 3, 4, 5, 6, 7, 8};
    protected static final byte[] TWO = {9, 8, 7};
    /**
     * The sha1 of content that is never added, used for lookups that must miss.
     */
    protected static final String UNKNOWN = DigestUtils.sha1Hex("unknown");
    @TempDir
    protected File dir;
    protected BinaryStoreServer nodeB;
    /**
     * Stays null unless a subclass builds node A, in which case stop shuts it down.
     */
    protected BinaryProviderServices services;
    protected String one;
    protected String two;

    @BeforeEach
    void startNodeB() throws Exception {
        BinaryProviderBase chain = TestChains.build(new File(dir, "b"), "chain=store", "store.type=state-aware",
                "store.binariesDir=" + new File(dir, "b/files"));
        // one and two hold the sha1s that addStream returned, for lookups from node A.
        one = chain.addStream(TestChains.stream(ONE)).getSha1();
        two = chain.addStream(TestChains.stream(TWO)).getSha1();
        // Port 0 lets the server choose a free port, and the issuer checks tokens with
        // DEFAULT_JOIN_KEY.
        nodeB = new BinaryStoreServer(chain, new StandInTokenIssuer(StandInTokenIssuer.DEFAULT_JOIN_KEY), 0);
    }

    @AfterEach
    void stop() {
        // Node A's services are shut down before node B goes away, and only when a subclass set
        // them.
        if (services != null) {
            services.contextDestroyed();
        }
        nodeB.close();
    }
}
