package org.jalrenor.storage.binstore.multi;

/**
 * What to do once a shared read-while-write download is over (read to its end, failed, or left by all its readers).
 */
@FunctionalInterface
public interface ClosedAction {

    void onClosed();
}
