package org.jalrenor.storage.binstore.providers.federated.v1;

/**
 * This object contains the needed fields to describe a task for the lazy flow.
 */
public record LocalTaskData(String fileName, String sha1, String repoKey) {}
