package org.jalrenor.rtfs.module.binariesTasks;

/**
 * The status of a binary import task, as the federation service knows it.
 */
public enum STATUS {
    IN_PROGRESS,
    SUCCESS,
    FAILED,
    NOT_FOUND,
    NOT_RELEVANT
}
