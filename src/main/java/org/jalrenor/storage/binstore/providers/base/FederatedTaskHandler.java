package org.jalrenor.storage.binstore.providers.base;

import org.jalrenor.storage.common.FederationTaskModel;

/**
 * A provider that runs the import tasks the federation service pushes to this member. The host hands each task to
 * the provider of the chain that implements it.
 */
public interface FederatedTaskHandler {

    /**
     * Starts the task in the background and returns at once; its status goes back to the federation service.
     */
    void handleTask(FederationTaskModel task);
}
