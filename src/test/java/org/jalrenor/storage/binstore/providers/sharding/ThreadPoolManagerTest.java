/*
 * Tests of ThreadPoolManager, which hands out executors for sharded uploads and takes them back.
 * The first test checks that one executor runs redundancy tasks at once, that an executor held by
 * one upload is not handed out again, and that a released one is reused. The second test checks
 * that executors left idle past the cleanup time are shut down, while the minimum number of spare
 * ones is kept and still works.
 */
package org.jalrenor.storage.binstore.providers.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jalrenor.stubs.StandInBinaryStoreContext;
import org.jalrenor.stubs.StandInConfigService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadPoolManagerTest {
    @TempDir
    File dir;

    private ThreadPoolManager manager(int redundancy, int minSpare, long cleanupIdleTime) {
        // The arguments are redundancy, minimum spare executors and cleanup idle time in
        // milliseconds; the context is built over empty properties.
        return new ThreadPoolManager(redundancy, minSpare, cleanupIdleTime,
                new StandInBinaryStoreContext(new StandInConfigService(new Properties(), dir)));
    }

    @Test
    void anExecutorRunsRedundancyLegsAtOnceAndServesOneUploadAtATime() throws Exception {
        ThreadPoolManager manager = manager(3, 1, 60_000);
        ExecutorService executor = manager.acquireExecutor(true);
        // The barrier opens only when all three tasks wait at once, so it proves the executor runs
        // three at a time with redundancy 3.
        CyclicBarrier legsMeet = new CyclicBarrier(3);
        List<Future<Integer>> legs = List.of(1, 2, 3).stream()
                .map(leg -> executor.submit(() -> legsMeet.await(5, TimeUnit.SECONDS))).toList();
        for (Future<Integer> leg : legs) {
            leg.get(10, TimeUnit.SECONDS); // fails when a leg cannot meet the others
        }
        // While the executor is held, acquiring again gives a different one; after release the
        // same one comes back.
        assertNotSame(executor, manager.acquireExecutor(true));
        manager.releaseExecutor(executor);
        assertSame(executor, manager.acquireExecutor(true));
    }

    @Test
    void executorsIdleTooLongAreShutDownButTheSpareOnesStay() throws Exception {
        // With redundancy 2, one spare to keep and a 50 ms idle limit, two of the three released
        // executors are due for shutdown.
        ThreadPoolManager manager = manager(2, 1, 50);
        List<ExecutorService> executors = List.of(manager.acquireExecutor(true), manager.acquireExecutor(true),
                manager.acquireExecutor(true));
        executors.forEach(manager::releaseExecutor);
        // Sleeping 100 ms lets all three pass the 50 ms idle limit.
        Thread.sleep(100);

        ExecutorService spare = manager.acquireExecutor(true);
        // The spare that stays is the last one released, and the two released before it are shut
        // down.
        assertSame(executors.get(2), spare);
        assertFalse(spare.isShutdown());
        assertTrue(executors.get(0).isShutdown());
        assertTrue(executors.get(1).isShutdown());
        // The kept spare still accepts and runs a task.
        assertEquals(2, spare.submit(() -> 2).get(5, TimeUnit.SECONDS));
    }
}
