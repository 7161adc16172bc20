/*
 * Tests of the v2 federated provider as node A, whose federation members and task statuses go
 * through a federation client taken from the config service. nodeA builds BinaryProviderServices
 * itself so a test can replace the scheduler of status updates. runTask hands A a task model and
 * waits up to 10 s for the statuses the client recorded for that task id. The tests check that
 * reads are served but not stored and are reported to the service. They check that tasks end in
 * SUCCESS or NOT_FOUND, and that a task is reported in progress while a member that never answers
 * holds it up.
 */
package org.jalrenor.storage.binstore.providers.federated.v2;

import static org.jalrenor.rtfs.module.binariesTasks.STATUS.FAILED;
import static org.jalrenor.rtfs.module.binariesTasks.STATUS.IN_PROGRESS;
import static org.jalrenor.rtfs.module.binariesTasks.STATUS.NOT_FOUND;
import static org.jalrenor.rtfs.module.binariesTasks.STATUS.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jalrenor.rtfs.module.binariesTasks.STATUS;
import org.jalrenor.rtfs.module.binariesTasks.Task;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.federated.NodeBFixture;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.storage.common.FederationTaskModel;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.stubs.StandInBinaryStoreContext;
import org.jalrenor.stubs.StandInConfigService;
import org.jalrenor.stubs.StandInFederationClient;
import org.junit.jupiter.api.Test;

class FederatedBinaryProviderV2Test extends NodeBFixture {
    /**
     * Node A: a v2 federated repository 'fed' in front of its folder, whose members the federation service names.
     *
     * @param statusScheduler the host's scheduler of the task status updates, null for the stand-in host's own
     */
    private FederatedBinaryProviderV2 nodeA(BinaryStoreExecutor statusScheduler, String members, String... params) {
        List<String> lines = new ArrayList<>(List.of("host.federation.members=" + members, "chain=fed",
                "fed.type=federated-repo-v2", "fed.provider=local", "local.type=state-aware",
                "local.binariesDir=" + new File(dir, "a/files")));
        lines.addAll(List.of(params));
        Properties config = TestChains.config(lines.toArray(String[]::new));
        File dataDir = new File(dir, "a");
        // The anonymous context subclass swaps only the status scheduler and keeps every other
        // service of the default context.
        services = new BinaryProviderServices(new StandInBinaryStoreContext(new StandInConfigService(config, dataDir)) {
            @Override
            public BinaryStoreExecutor getUpdateFederatedStatusSchedulerService() {
                return statusScheduler == null ? super.getUpdateFederatedStatusSchedulerService() : statusScheduler;
            }
        }, new BinaryProviderConfig(config, dataDir));
        // TestChains.build returns the head of the chain, which is 'fed' from the chain line.
        return (FederatedBinaryProviderV2) TestChains.build(services);
    }

    private StandInFederationClient federationService() {
        return (StandInFederationClient) services.getBinaryStoreContext().getBinaryStoreConfigService()
                .getFederationClient();
    }

    private static BinaryElementRequestImpl request(String sha1) {
        return new BinaryElementRequestImpl(sha1, Map.of(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), "fed"));
    }

    private static boolean holdsLocally(BinaryProviderBase chain, String sha1) {
        BinaryElementRequestImpl request = request(sha1);
        request.addHeader(BinaryElementHeaders.LOCAL_ONLY, "true");
        return chain.exists(request).exists();
    }

    /**
     * @return the statuses the federation service recorded for the task, once it ended
     */
    private List<STATUS> runTask(FederatedBinaryProviderV2 nodeA, String taskId, String sha1, String originUrl)
            throws InterruptedException {
        // A null origin URL gives the task no member to ask first.
        nodeA.handleTask(new FederationTaskModel(taskId, sha1, "fed", originUrl));
        return federationService().awaitEnd(taskId, 10_000);
    }

    @Test
    void findsAMembersBinaryThroughTheServiceAndRunsItsTasks() throws Exception {
        FederatedBinaryProviderV2 nodeA = nodeA(null, "fed=" + nodeB.getUrl());

        assertTrue(nodeA.exists(request(one)).exists());
        try (InputStream in = nodeA.getStream(request(one))) {
            assertArrayEquals(ONE, in.readAllBytes());
        }
        assertFalse(holdsLocally(nodeA, one), "a read is not stored");
        // The client recorded repository 'fed' for sha1 one because of the read above, even though
        // A did not store it.
        assertEquals("fed", federationService().getRemotes(Task.newBuilder().setSha1(one).build()).getRepoKey(),
                "the read binary was reported to the service");

        // A task for two, which B holds, succeeds and leaves the binary in A's own folder.
        assertEquals(List.of(SUCCESS), runTask(nodeA, "t1", two, null));
        assertTrue(holdsLocally(nodeA, two));
        assertEquals(List.of(NOT_FOUND), runTask(nodeA, "t2", UNKNOWN, null));
    }

    @Test
    void asksTheOriginMemberFirstAndReportsATaskInProgressUntilItEnds() throws Exception {
        // The socket is bound but never accepts, so a connection to it gets no reply and a read
        // times out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             MinutesAsMillis statusScheduler = new MinutesAsMillis()) {
            // a member that never answers is named first: asking it fails after the socket timeout
            FederatedBinaryProviderV2 nodeA = nodeA(statusScheduler,
                    "fed=http://127.0.0.1:" + silent.getLocalPort() + ",fed=" + nodeB.getUrl(),
                    "fed.remoteSocketTimeout=300", "fed.updateStatusPeriodMinutes=20");

            // With B named as origin, A asks B first and succeeds without waiting on the silent
            // member.
            assertEquals(SUCCESS, runTask(nodeA, "t1", two, nodeB.getUrl()).getLast());
            assertTrue(holdsLocally(nodeA, two));

            // With no origin, the silent member is asked first. The task ends FAILED after the
            // socket timeout, and in the meantime the status updates report IN_PROGRESS.
            List<STATUS> statuses = runTask(nodeA, "t2", one, null);
            assertEquals(FAILED, statuses.getLast());
            assertTrue(statuses.size() > 1, "reported in progress while it ran: " + statuses);
            assertTrue(statuses.subList(0, statuses.size() - 1).stream().allMatch(IN_PROGRESS::equals), "" + statuses);
            assertFalse(holdsLocally(nodeA, one));
        }
    }

    /**
     * The host's scheduler of the task status updates, with a period in milliseconds where the provider says minutes.
     */
    private static final class MinutesAsMillis extends ScheduledThreadPoolExecutor implements BinaryStoreExecutor {
        MinutesAsMillis() {
            // One thread is enough to run the periodic status updates.
            super(1);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            // The given unit is ignored, so the delay and period run as milliseconds; for example,
            // a period of 20 minutes fires every 20 ms.
            return super.scheduleAtFixedRate(command, initialDelay, period, TimeUnit.MILLISECONDS);
        }
    }
}
