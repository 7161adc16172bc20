package org.jalrenor.storage.common;

import lombok.Getter;

/**
 * Represents the restore state of an archived object.
 */
public enum ArchiveObjectState {

    /**
     * The object is archived and no restore was asked.
     */
    RESTORE_NOT_INITIATED("restore_not_initiated"),

    /**
     * A restore was asked just now.
     */
    RESTORE_INITIATED("restore_initiated"),

    /**
     * The restore runs.
     */
    RESTORE_IN_PROGRESS("restore_in_progress"),

    /**
     * The object is restored and can be read.
     */
    RESTORE_COMPLETED("restore_completed");

    @Getter
    private final String value;

    ArchiveObjectState(String value) {
        this.value = value;
    }

    /**
     * @param ongoingRestore whether the storage reports a restore as running; null when it reports no restore
     */
    public static ArchiveObjectState fromOngoingRestore(Boolean ongoingRestore) {
        if (ongoingRestore == null) {
            return RESTORE_NOT_INITIATED;
        }
        return ongoingRestore ? RESTORE_IN_PROGRESS : RESTORE_COMPLETED;
    }
}
