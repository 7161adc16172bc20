/*
 * Tests of the v1 federated provider as node A, a federated repository 'fed' over a local folder
 * whose member is node B from the fixture. Each test builds A through nodeA with extra config
 * lines, then reports the members as added mirrors so A creates a remote for B. The tests then
 * check lazy lookup and import of B's binaries, and the removal of a member. They also cover
 * conversion of legacy task files, retry back-off and refusal to import partial or mismatched
 * reads. Helpers read through the chain, check A's own folder with the local-only header and sum
 * the federation metrics by type and status.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.ArtificialInputStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.federated.NodeBFixture;
import org.jalrenor.stubs.StandInConfigService;
import org.junit.jupiter.api.Test;

class FederatedBinaryProviderTest extends NodeBFixture {
    /**
     * Node A: a federated repository 'fed' in front of its folder, with member B, as the example host builds it.
     */
    private FederatedBinaryProvider nodeA(String... params) {
        // The member line maps repository 'fed' to B's URL, and 'fed' sits over a state-aware
        // provider whose binaries live in a/files.
        List<String> lines = new ArrayList<>(List.of("host.federation.members=fed=" + nodeB.getUrl(), "chain=fed",
                "fed.type=federated-repo", "fed.provider=local", "local.type=state-aware",
                "local.binariesDir=" + new File(dir, "a/files")));
        lines.addAll(List.of(params));
        // The assignment keeps the services in the fixture's field, so configService and later
        // mirrorsChanged calls reach this chain.
        services = TestChains.services(TestChains.config(lines.toArray(String[]::new)), new File(dir, "a"));
        BinaryProviderBase chain = TestChains.build(services);
        // Without this call A has no remote for B; passing the members as added and none as
        // removed is the reverse of the call in the first test.
        services.mirrorsChanged(configService().getFederatedMembers(), List.of());
        return (FederatedBinaryProvider) chain;
    }

    private StandInConfigService configService() {
        return (StandInConfigService) services.getBinaryStoreContext().getBinaryStoreConfigService();
    }

    private static BinaryElementRequestImpl request(String sha1) {
        return new BinaryElementRequestImpl(sha1, Map.of(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), "fed"));
    }

    private static boolean holdsLocally(BinaryProviderBase chain, String sha1) {
        BinaryElementRequestImpl request = request(sha1);
        // The local-only header confines exists to A's own storage, so a true answer means B's
        // binary has been imported and not only found through B.
        request.addHeader(BinaryElementHeaders.LOCAL_ONLY, "true");
        return chain.exists(request).exists();
    }

    private void addArtificial(BinaryProviderBase chain, String sha1) throws Exception {
        // Naming B as the event source makes this add a task to fetch the sha1 from B rather than
        // a write of content.
        chain.addStream(new ArtificialInputStream(sha1, null, null, -1, Map.of(
                BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), "fed",
                BinaryElementHeaders.EVENT_SOURCE.getHeaderName(), nodeB.getUrl())));
    }

    private static byte[] read(BinaryProviderBase chain, String sha1) throws Exception {
        try (InputStream in = chain.getStream(request(sha1))) {
            return in.readAllBytes();
        }
    }

    /**
     * @return the sum of the federation requests of the provider with the labels
     */
    private static long federationRequests(FederatedBinaryProvider provider, String type, String status) {
        // Sums every metric whose labels match both values; for example, two matching metrics of 1
        // and 2 give 3.
        return provider.collectMetrics().stream().filter(metric -> type.equals(metric.getLabels().get("type")) &&
                status.equals(metric.getLabels().get("status"))).mapToLong(metric -> metric.getValue().longValue())
                .sum();
    }

    private List<Path> localFiles() throws Exception {
        try (Stream<Path> files = Files.walk(new File(dir, "a/files").toPath())) {
            // Counts regular files under A's folder, leaving out any path that contains "_pre", so
            // later asserts compare the number of stored binaries.
            return files.filter(Files::isRegularFile).filter(file -> !file.toString().contains("_pre")).toList();
        }
    }

    @Test
    void findsImportsAndForgetsTheBinariesOfAMember() throws Exception {
        FederatedBinaryProvider nodeA = nodeA();

        // Found through B while A holds nothing yet; the full read that follows is what triggers
        // the import, so waitFor polls until it lands.
        assertTrue(nodeA.exists(request(one)).exists());
        assertFalse(holdsLocally(nodeA, one));
        assertArrayEquals(ONE, read(nodeA, one));
        TestChains.waitFor(() -> holdsLocally(nodeA, one));

        addArtificial(nodeA, two);
        TestChains.waitFor(() -> holdsLocally(nodeA, two));

        assertFalse(nodeA.exists(request(UNKNOWN)).exists());
        assertThrows(BinaryNotFoundException.class, () -> read(nodeA, UNKNOWN));

        // The remote is taken before the member goes, so that after removal the test can check it
        // was shut down.
        RemoteBinaryProvider remote = (RemoteBinaryProvider) nodeA.getSubBinaryProviders().getFirst();
        services.mirrorsChanged(List.of(), configService().getFederatedMembers());
        assertTrue(nodeA.getSubBinaryProviders().isEmpty());
        assertTrue(nodeA.getRemotes(request(UNKNOWN)).isEmpty());
        assertFalse(remote.isReadActive(), "the removed member's remote is destroyed");
    }

    @Test
    void convertsLegacyTasksAndRemovesStaleTempFiles() throws Exception {
        File queues = new File(dir, "a/federated-queues");
        File legacyTask = new File(queues, "_tasks/sha1-" + two + "-repo-fed");
        legacyTask.getParentFile().mkdirs();
        // A legacy task is a JSON file named after the sha1 and repository under _tasks; the new
        // provider must turn it into a task that imports two.
        Files.writeString(legacyTask.toPath(), "{\"sha1\":\"" + two + "\",\"repoKey\":\"fed\"}");
        // A file left in the lazy temp folder from an earlier run, which the periodic cleanup must
        // delete.
        File stale = new File(queues, FederatedBinaryProvider.LAZY_TEMP_DIR_NAME + "/stale");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), TWO);

        // One-second cleanup intervals and short retry and idle times let the conversion and
        // cleanup finish within the waits below.
        FederatedBinaryProvider nodeA = nodeA("host.federatedRepoCleanupLazyTempDirDeletedIntervalSecs=1",
                "host.federatedRepoCleanupLazyTempDirOrphanArtifactsInterval=1", "fed.firstRetryDelayMs=100",
                "fed.maximumIdleTimeMs=50");

        TestChains.waitFor(() -> holdsLocally(nodeA, two));
        TestChains.waitFor(() -> !legacyTask.getParentFile().exists());
        TestChains.waitFor(() -> !stale.exists());
    }

    @Test
    void retriesAFailedTaskWithBackOffUpToMaxRetry() throws Exception {
        // Keeping the task on not-found makes the UNKNOWN task fail and retry. Its delays are 300
        // ms, then 300 × 2 = 600 ms, with at most three runs.
        FederatedBinaryProvider nodeA = nodeA("fed.skipBinaryTaskDeletionOnNotFound=true",
                "fed.firstRetryDelayMs=300", "fed.retryBackoffBase=2", "fed.maxRetry=3", "fed.maximumIdleTimeMs=20");

        addArtificial(nodeA, UNKNOWN);
        TestChains.waitFor(() -> federationRequests(nodeA, "task", "failed") == 1);
        long first = System.currentTimeMillis();
        TestChains.waitFor(() -> federationRequests(nodeA, "task", "failed") == 2);
        // The bound is 250 rather than 300 to leave room for timing between the poll and the
        // metric update.
        assertTrue(System.currentTimeMillis() - first >= 250, "first retry after firstRetryDelayMs");
        TestChains.waitFor(() -> federationRequests(nodeA, "task", "failed") == 3);
        // Runs two and three are 300 + 600 = 900 ms apart from run one; the check uses 800 for the
        // same slack.
        assertTrue(System.currentTimeMillis() - first >= 800, "second retry after firstRetryDelayMs * 2 more");
        // A fourth run would come 300 × 4 = 1200 ms after the third, so 1.5 s is long enough to
        // see it if maxRetry were ignored.
        Thread.sleep(1500);
        assertEquals(3, federationRequests(nodeA, "task", "failed"), "no run after maxRetry runs");
    }

    @Test
    void readNotToTheEndOrOfOtherContentIsNotImported() throws Exception {
        FederatedBinaryProvider nodeA = nodeA();

        // Only one byte is read before the stream closes, so the import of one must not happen.
        try (InputStream in = nodeA.getStream(request(one))) {
            assertEquals(ONE[0], in.read());
        }
        // B's copy of two was damaged
        Files.write(new File(dir, "b/files/" + two.substring(0, 2) + "/" + two).toPath(), ONE);
        // A returns the damaged bytes as served, but they do not hash to two, so they must not be
        // stored.
        assertArrayEquals(ONE, read(nodeA, two));
        File lazyTemp = new File(dir, "a/federated-queues/" + FederatedBinaryProvider.LAZY_TEMP_DIR_NAME);
        // the import of a temp file ends with its deletion
        TestChains.waitFor(() -> lazyTemp.list().length == 0);
        // Neither the partial read of one nor the mismatched two left a binary in A's folder.
        assertEquals(List.of(), localFiles());
    }

    @Test
    void asksAMemberWhetherItHoldsABinaryWithTheSkipFederatedMark() throws Exception {
        AtomicReference<String> mark = new AtomicReference<>();
        // Port 0 lets the system pick a free port on the loopback address, read back through
        // getAddress.
        HttpServer member = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        member.createContext("/", exchange -> {
            mark.set(exchange.getRequestHeaders().getFirst(BinaryElementHeaders.SKIP_FEDERATED.getHeaderName()));
            // A length of -1 sends 200 with no body, and that alone makes the member report the
            // binary present.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        member.start();
        try {
            FederatedBinaryProvider nodeA = nodeA(
                    "host.federation.members=fed=http://127.0.0.1:" + member.getAddress().getPort());
            // UNKNOWN counts as present only because this member answers 200 to any request.
            assertTrue(nodeA.exists(request(UNKNOWN)).exists());
            assertEquals("true", mark.get());
        } finally {
            member.stop(0);
        }
    }

    @Test
    void twoReadersShareOneDownload() throws Exception {
        // With multi-read on, two streams open on the same sha1 at once share a single download
        // from B.
        FederatedBinaryProvider nodeA = nodeA("fed.multiReadEnabled=true");

        try (InputStream first = nodeA.getStream(request(one)); InputStream second = nodeA.getStream(request(one))) {
            assertArrayEquals(ONE, first.readAllBytes());
            assertArrayEquals(ONE, second.readAllBytes());
        }
        // One succeeded on-demand request for two readers shows the second reader did not start
        // its own fetch.
        assertEquals(1, federationRequests(nodeA, FederatedBinaryProvider.ON_DEMAND, "succeeded"));
        TestChains.waitFor(() -> holdsLocally(nodeA, one));
        // The shared download is stored once, as a single file.
        assertEquals(1, localFiles().size());
    }
}
