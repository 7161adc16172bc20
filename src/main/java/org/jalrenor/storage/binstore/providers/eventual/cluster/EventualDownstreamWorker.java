/*
 * For one checksum, applies only the newest pending action to the next provider while holding that
 * checksum's lock from the provider's ConflictsGuard. The outcome depends on that action and on
 * whether the binary store still reports the checksum. Any result other than SKIPPED removes the
 * whole action set from local storage, so older actions are dropped with it. A SKIPPED or failed
 * run leaves the actions for the dispatcher to resubmit later.
 */
package org.jalrenor.storage.binstore.providers.eventual.cluster;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs actions against the downstream binary provider on behalf of {@link EventualClusterBinaryProvider}
 *
 */
class EventualDownstreamWorker implements Callable<EventualDownstreamWorker.ActionResult> {

    private static final Logger log = LoggerFactory.getLogger(EventualDownstreamWorker.class);

    private final String sha1;
    private final ChecksumActions actions;
    private final EventualClusterBinaryProvider eventualProvider;
    private final BinaryProvider downstreamProvider;

    EventualDownstreamWorker(ChecksumActions actions, EventualClusterBinaryProvider eventualProvider) {
        this.actions = actions;
        this.sha1 = actions.getSha1();
        this.eventualProvider = eventualProvider;
        // The downstream provider is captured once, when the worker is built.
        this.downstreamProvider = eventualProvider.next();
    }

    @Override
    public ActionResult call() throws Exception {
        // Stays SKIPPED when the lock is busy, so the actions are kept for a later round.
        ActionResult result = ActionResult.SKIPPED;
        // Try to lock the checksum without waiting. If it is taken, skip and let it be picked up later
        if (!eventualProvider.getLockingMap().tryToLock(sha1, 0, TimeUnit.MILLISECONDS)) {
            return result;
        }

        try {
            EventualAction latestAction = actions.lastAction();
            log.debug("Triggered on {}. Latest action is {}: ", sha1, latestAction);
            boolean existsInBinaryStore = eventualProvider.existsInBinaryStore(sha1);
            if (latestAction.isAdd()) {
                result = handleAdd(existsInBinaryStore, latestAction);
            } else {
                result = handleDelete(existsInBinaryStore);
            }

            // SKIPPED keeps the actions so a later round retries them.
            if (result != ActionResult.SKIPPED) {
                removeActions(actions);
            }
        } catch (Exception e) {
            log.error("EventualDownstreamWorker caught error while operating on actions for sha1 {}:", sha1, e);
            // Rethrown so the future completes exceptionally; the actions are kept, and the
            // finally block still releases the lock.
            throw e;
        } finally {
            eventualProvider.getLockingMap().unlock(sha1);
        }
        return result;
    }

    private ActionResult handleAdd(boolean existsInBinaryStore, EventualAction latestAction) throws IOException {
        if (existsInBinaryStore) {
            log.trace("{} exists in binary store and latest action is add. Performing add...", sha1);

            BinaryElementRequestImpl request = new BinaryElementRequestImpl(sha1);
            // Uploads only when the next provider lacks the binary; otherwise the actions are just
            // dropped.
            if (!downstreamProvider.exists(request).exists()) {
                addBinaryToDownstream(latestAction);
                return ActionResult.ADDED;
            } else {
                return ActionResult.REMOVED_ACTIONS;
            }

        } else {
            log.trace("{} doesn't exist in binary store and latest action is add", sha1);
            // Example with the default 300000: an action stamped 1000, checked at 400000, is
            // 399000 old, so it is stale and dropped.
            if (System.currentTimeMillis() - latestAction.getTimestamp() > eventualProvider.getConfig().getAddStalePeriod()) {
                log.trace("{} passed the retry threshold, removing related actions", sha1);
                // The add is stale, remove the action from the eventual queue
                return ActionResult.REMOVED_ACTIONS;
            } else {
                // This file will be re-tried in next runs
                log.trace("{} waiting for next run", sha1);
                return ActionResult.SKIPPED;
            }
        }
    }

    private ActionResult handleDelete(boolean existsInBinaryStore) {
        // Deletes downstream only when the binary store no longer reports the checksum. If it is
        // still reported, the downstream copy stays and only the actions are dropped.
        if (!existsInBinaryStore) {
            log.trace("{} does not exist in binary store and latest action is delete. Performing delete...", sha1);
            deleteBinaryFromDownstream();
            return ActionResult.DELETED;
        } else {
            log.trace("{} exists in binary store and latest action is delete. Skipping...", sha1);
            return ActionResult.REMOVED_ACTIONS;
        }
    }

    private void removeActions(ChecksumActions actions) {
        log.debug("Removing actions on {}: {}", sha1, actions);
        eventualProvider.getStorage().removeActions(actions);
    }

    private void addBinaryToDownstream(EventualAction action) throws IOException {
        File file = eventualProvider.getStorage().getFile(action);
        // The upload reads from the local file recorded for this add action.
        PreProcessChecksumBinaryStream stream = new PreProcessChecksumBinaryStream(file);
        downstreamProvider.addStream(stream);
    }

    private void deleteBinaryFromDownstream() {
        downstreamProvider.delete(new BinaryElementRequestImpl(sha1));
    }

    public enum ActionResult {
        ADDED, DELETED, SKIPPED, REMOVED_ACTIONS;
    }
}
