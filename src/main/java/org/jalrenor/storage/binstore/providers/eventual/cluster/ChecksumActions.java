package org.jalrenor.storage.binstore.providers.eventual.cluster;

import com.google.common.collect.Sets;

import java.util.SortedSet;

/**
 * A sorted set of {@link EventualAction}s for a specific checksum
 *
 */
public class ChecksumActions {
    private String sha1;
    /**
     * Ordered by EventualAction.compareTo, so an action that compares equal to one already held is
     * dropped.
     */
    private SortedSet<EventualAction> actions = Sets.newTreeSet();

    public ChecksumActions(String sha1) {
        this.sha1 = sha1;
    }

    public String getSha1() {
        return sha1;
    }

    SortedSet<EventualAction> getSortedActions() {
        return actions;
    }

    public void add(EventualAction action) {
        // Every held action must share this checksum. A mismatch throws and leaves the set
        // unchanged.
        if (!action.getChecksum().equals(sha1)) {
            throw new IllegalArgumentException(
                    "Action with different checksum added. Expected: " + sha1 + " but got: "
                            + action.getChecksum());
        }
        actions.add(action);
    }

    /**
     * @return The last action performed on this checksum if any, null otherwise
     */
    EventualAction lastAction() {
        // Latest timestamp wins. On a tie the add sorts after the delete and is returned.
        return actions.isEmpty() ? null : actions.last();
    }

    boolean hasNoActions() {
        return actions.isEmpty();
    }
}
