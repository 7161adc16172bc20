/*
 * Runs on the provider's dispatcher thread. After each interval it reads all pending actions from
 * storage and submits one EventualDownstreamWorker per checksum to a fixed pool sized by
 * maxWorkers. checksumsInProgress maps each checksum to its worker's future, so a checksum is not
 * resubmitted while its worker may still be running. Finished entries are pruned at the start of
 * every round. The map is a plain HashMap used only from fetchAndDispatchWork.
 */
package org.jalrenor.storage.binstore.providers.eventual.cluster;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.concurrent.BinaryStoreThreadPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically fetches unacted actions from {@link org.jalrenor.storage.binstore.providers.eventual.cluster.EventualClusterBinaryProvider}
 * and submits by submitting jobs to the {@link EventualDownstreamWorker}
 *
 */
public class EventualDispatcher implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(EventualDispatcher.class);

    /**
     * Volatile because shutdown is called from a thread other than the one running the loop.
     */
    private volatile boolean interrupted = false;

    private final EventualClusterBinaryProvider eventualProvider;
    private final ExecutorService executor;
    private final Map<String, Future<EventualDownstreamWorker.ActionResult>> checksumsInProgress = new HashMap<>();

    EventualDispatcher(EventualClusterBinaryProvider provider) {
        this.eventualProvider = provider;
        int numOfWorkerThreads = eventualProvider.getConfig().getMaxWorkers();
        executor = getEventualWorkerExecutor(provider.getId(), numOfWorkerThreads);
    }

    private ExecutorService getEventualWorkerExecutor(String id, int numOfWorkerThreads) {
        BinaryStoreExecutorFactory binaryStoreExecutorFactory =
                eventualProvider.getCallbackService().getBinaryStoreContext().getBinaryStoreExecutorFactory();

        // Core and max threads are both maxWorkers, and the queue is unbounded, so submissions
        // wait in the queue rather than being rejected.
        return binaryStoreExecutorFactory.newClassicThreadPool(BinaryStoreThreadPoolConfig.builder()
                        .corePoolSize(numOfWorkerThreads)
                        .maxThreads(numOfWorkerThreads)
                        .keepAliveTimeout(5)
                        .keepAliveTimeoutTimeUnit(TimeUnit.MINUTES)
                        .daemon(true)
                        .queue(new LinkedBlockingQueue<>())
                        .threadNameFormat(id + "-worker-%s")
                        .build(),
                false,
                true);
    }

    /**
     * The dispatcher main loop: every 'dispatcherInterval' millis check for new actions and
     * dispatch work to the worker pool
     */
    @Override
    public void run() {
        while (!interrupted) {
            try {
                // The sleep comes first, so the first dispatch happens one interval after start.
                Thread.sleep(eventualProvider.getConfig().getDispatcherInterval());
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the loop without running one more dispatch round.
                interrupted = true;
            }
            if (!interrupted) {
                fetchAndDispatchWork();
            }
        }
        log.debug("{} shutting down", getName());
        // Stopping the loop also stops the worker pool, interrupting any running workers.
        executor.shutdownNow();
    }

    public void shutdown() {
        log.trace("{} signaled to stop", getName());
        // Only sets the flag. A sleeping loop sees it after waking, unless its thread is also
        // interrupted.
        interrupted = true;
    }

    ExecutorService getExecutor() {
        return executor;
    }

    @VisibleForTesting
    void fetchAndDispatchWork() {
        // Pruning first lets checksums whose workers finished, including skipped ones, be picked
        // up again in this same round.
        updateInProgressMap();
        Map<String, ChecksumActions> actions = fetchWork();
        if (!actions.isEmpty()) {
            dispatchWork(actions);
        }
    }

    private void dispatchWork(Map<String, ChecksumActions> pendingActions) {
        log.debug("{} detected {} actions to perform", getName(), pendingActions.size());
        Set<ChecksumActions> newActions = pickNewActionsOnly(pendingActions);
        log.trace("{} detected {} new actions to perform", getName(), newActions.size());
        log.trace("{} new actions: {}", getName(), newActions);

        log.debug("{} submitting {} tasks. concurrency level: {}", getName(), newActions.size(), eventualProvider.getConfig().getMaxWorkers());

        for (ChecksumActions actions : newActions) {
            // Each worker gets the checksum's action set as fetched this round; actions added
            // later wait for a future round.
            Future<EventualDownstreamWorker.ActionResult> future = executor.submit(new EventualDownstreamWorker(actions, eventualProvider));
            checksumsInProgress.put(actions.getSha1(), future);
        }
    }

    String getName() {
        // Returns the calling thread's name, so log lines are labelled with whichever thread runs
        // them.
        return Thread.currentThread().getName();
    }

    private Map<String, ChecksumActions> fetchWork() {
        return eventualProvider.getStorage().getActionsMap();
    }

    private void updateInProgressMap() {
        if (!checksumsInProgress.isEmpty()) {
            // isDone is also true for failed or cancelled futures, so a worker that threw does not
            // block its checksum forever.
            checksumsInProgress.entrySet().removeIf(entry -> entry.getValue().isDone());
        }
    }

    private Set<ChecksumActions> pickNewActionsOnly(Map<String, ChecksumActions> actions) {
        // Example: pending {a, b} with a in progress gives only b's actions for submission.
        return actions.entrySet().stream().filter(action -> !checksumsInProgress.containsKey(action.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toSet());
    }
}
