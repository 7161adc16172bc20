package org.jalrenor.storage.binstore.providers.base;

/**
 * Guards the operations that the host's licence must allow.
 */
public interface BinaryProviderProtector {

    /**
     * @throws IllegalStateException with the message when the licence does not allow the operation
     */
    void assertPermitted(String errorStrMsg);
}
