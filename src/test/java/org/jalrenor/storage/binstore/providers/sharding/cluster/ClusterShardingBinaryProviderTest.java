/*
 * Exercises node a's sharding-cluster provider, whose shards are a local state-aware folder plus
 * one remote shard per other cluster node, built from the dynamic-provider template. Node b is a
 * full state-aware chain served over HTTP by BinaryStoreServer, so reads, optimize and delete
 * cross the network, and the test checks their effect in both nodes' folders. nodeA builds the
 * chain first and then hands it the other nodes, which is the step that creates b's shard. The
 * later tests call clusterChanged directly and read back the shard list, and the last one checks
 * that no balancer is set up over an eventual-cluster shard.
 */
package org.jalrenor.storage.binstore.providers.sharding.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.stubs.BinaryStoreServer;
import org.jalrenor.stubs.StandInClusterNode;
import org.jalrenor.stubs.StandInConfigService;
import org.jalrenor.stubs.StandInTokenIssuer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterShardingBinaryProviderTest {
    @TempDir
    File dir;

    /**
     * Ids of the chain's sub-providers in list order, so assertions can see where dynamic peer
     * shards are placed next to the static ones.
     */
    private static List<String> subIds(BinaryProviderBase chain) {
        return chain.getSubBinaryProviders().stream().map(BinaryProviderBase::getId).toList();
    }

    /**
     * A plain state-aware store under dir/b whose files go to b/files; it is the chain node b's
     * server exposes.
     */
    private BinaryProviderBase nodeB() {
        return TestChains.build(new File(dir, "b"), "chain=store", "store.type=state-aware",
                "store.binariesDir=" + new File(dir, "b/files"));
    }

    /**
     * Node A's sharding-cluster over its folder and the node B that serves at the URL.
     */
    private BinaryProviderBase nodeA(String nodeBUrl) {
        // Node a lists itself at port 1 and b at the server URL. Redundancy 2 over a single zone-a
        // local shard means a full copy needs b's remote shard too. The peer template's
        // checkPeriod of 500 is what the reconnect test waits past.
        BinaryProviderServices services = TestChains.services(TestChains.config("host.node.id=a",
                "host.router.enabled=false", "host.cluster.nodes=a=http://127.0.0.1:1,b=" + nodeBUrl,
                "chain=cluster", "cluster.type=sharding-cluster", "cluster.sub-providers=local",
                "cluster.dynamic-provider=peer", "cluster.redundancy=2", "cluster.property.zones=a",
                "cluster.readBehavior=crossNetworkStrategy", "cluster.writeBehavior=crossNetworkStrategy",
                "local.type=state-aware", "local.binariesDir=" + new File(dir, "a/files"), "local.zone=a",
                "peer.type=remote", "peer.checkPeriod=500"), new File(dir, "a"));
        BinaryProviderBase chain = TestChains.build(services);
        // Passing the other nodes (only b) after the chain exists adds b's remote shard, as the
        // direct clusterChanged calls in the third test do; without it, node a would see only its
        // empty local shard.
        services.clusterChanged(((StandInConfigService) services.getBinaryStoreContext()
                .getBinaryStoreConfigService()).getOtherClusterNodes());
        return chain;
    }

    @Test
    void readsABinaryOfTheOtherNodeAndOptimizeCopiesItOntoTheLocalShard() throws Exception {
        BinaryProviderBase nodeB = nodeB();
        byte[] data = {4, 2};
        String sha1 = nodeB.addStream(TestChains.stream(data)).getSha1();
        // Port 0 lets the server take a free port, which getUrl then reports for node a's config.
        try (BinaryStoreServer server = new BinaryStoreServer(nodeB,
                new StandInTokenIssuer(StandInTokenIssuer.DEFAULT_JOIN_KEY), 0)) {
            BinaryProviderBase chain = nodeA(server.getUrl());
            // The state-aware layout puts each binary in a folder named after the first two hex
            // characters of its sha1.
            File localCopy = new File(dir, "a/files/" + sha1.substring(0, 2) + "/" + sha1);

            assertTrue(chain.exists(new BinaryElementRequestImpl(sha1)).exists());
            try (InputStream in = chain.getStream(new BinaryElementRequestImpl(sha1))) {
                assertArrayEquals(data, in.readAllBytes());
            }
            assertTrue(chain.getStorageInfo().getTotalSpace() > 0);
            // The read was served by b without leaving a copy on a's local shard.
            assertFalse(localCopy.exists());
            ((ClusterShardingBinaryProvider) chain).optimize();
            assertTrue(localCopy.isFile());

            assertThrows(IllegalStateException.class, () -> chain.addStream(TestChains.stream(new byte[]{1})));
            // Delete goes through every shard that holds the binary, so both a's copy and b's
            // original are gone afterwards.
            assertTrue(chain.delete(new BinaryElementRequestImpl(sha1)));
            assertFalse(localCopy.exists());
            assertFalse(nodeB.exists(new BinaryElementRequestImpl(sha1)).exists());
        }
    }

    @Test
    void aPeerThatComesBackServesAgainOnceAPingFindsItAfterCheckPeriod() throws Exception {
        BinaryProviderBase nodeB = nodeB();
        String sha1 = nodeB.addStream(TestChains.stream(new byte[]{4, 2})).getSha1();
        StandInTokenIssuer issuer = new StandInTokenIssuer(StandInTokenIssuer.DEFAULT_JOIN_KEY);
        BinaryStoreServer server = new BinaryStoreServer(nodeB, issuer, 0);
        BinaryProviderBase chain = nodeA(server.getUrl());
        // The server is closed right after the chain is built, so b's shard cannot be reached on
        // the first exists and the binary looks missing.
        server.close();
        assertFalse(chain.exists(new BinaryElementRequestImpl(sha1)).exists());

        // Reopening on the same port keeps the URL b's remote shard was built with.
        try (BinaryStoreServer back = new BinaryStoreServer(nodeB, issuer, URI.create(server.getUrl()).getPort())) {
            // 600 ms is longer than the peer's 500 ms checkPeriod, so a new ping can find b again
            // before the asserts.
            Thread.sleep(600);
            assertTrue(chain.isAccessible(Map.of()));
            assertTrue(chain.exists(new BinaryElementRequestImpl(sha1)).exists());
        }
    }

    @Test
    void clusterChangesAddAndRemoveTheRemoteShardsOfTheOtherNodes() {
        // a static remote shard whose id is a node id does not stand for that node
        BinaryProviderBase chain = TestChains.build(new File(dir, "a"), "host.router.enabled=false",
                "chain=cluster", "cluster.type=sharding-cluster", "cluster.sub-providers=local,b",
                "cluster.dynamic-provider=peer", "local.type=state-aware", "b.type=remote",
                "b.remoteUrl=http://127.0.0.1:1", "peer.type=remote");
        ClusterShardingBinaryProvider cluster = (ClusterShardingBinaryProvider) chain;

        // The static shard b stays as it is; node b gets its own shard with id cluster.peer.b,
        // appended after the static ones and pointing at the node's URL.
        cluster.clusterChanged(List.of(new StandInClusterNode("b", "http://127.0.0.1:2", "7.1", "1")));
        assertEquals(List.of("local", "b", "cluster.peer.b"), subIds(chain));
        RemoteBinaryProvider peerB = (RemoteBinaryProvider) chain.getSubBinaryProviders().get(2);
        assertEquals("http://127.0.0.1:2", peerB.getRemoteUrl());

        // The change of version from 7.1 to 7.2 replaces b's peer with a new instance carrying the
        // new remoteVersion, and the new node c is appended after it.
        cluster.clusterChanged(List.of(new StandInClusterNode("b", "http://127.0.0.1:2", "7.2", "1"),
                new StandInClusterNode("c", "http://127.0.0.1:3", "7.2", "1")));
        assertEquals(List.of("local", "b", "cluster.peer.b", "cluster.peer.c"), subIds(chain));
        assertNotSame(peerB, chain.getSubBinaryProviders().get(2));
        assertEquals("7.2", chain.getSubBinaryProviders().get(2).getParam("remoteVersion"));

        // An empty node list removes only the dynamic peers; the configured shards local and b
        // remain.
        cluster.clusterChanged(List.of());
        assertEquals(List.of("local", "b"), subIds(chain));
    }

    @Test
    void balancingIsOffWithAnEventualClusterShardWhenResolvedAutomatically() {
        // The local shard is an eventual-cluster, and autoBalancingSupportResolution=true lets the
        // provider decide on balancing by itself.
        BinaryProviderBase chain = TestChains.build(new File(dir, "a"), "chain=cluster",
                "cluster.type=sharding-cluster", "cluster.sub-providers=local", "cluster.dynamic-provider=peer",
                "cluster.autoBalancingSupportResolution=true", "local.type=eventual-cluster",
                "local.dataDir=" + new File(dir, "eventual"), "peer.type=remote");

        assertNull(((ClusterShardingBinaryProvider) chain).getShardingBalancer());
    }
}
