package org.jalrenor.storage.binstore.providers;

/**
 * A provider that switches itself off when its storage fails and on again when it is healthy.
 */
public interface StateAwareBinaryProvider {

    boolean tryToActivate();

    boolean isReadActive();

    boolean isWriteActive();

    void destroy();
}
