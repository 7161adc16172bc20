package org.jalrenor.storage.common;

/**
 * A binary the federation service asks this member to fetch from the other members; handed in by the host.
 *
 * @param taskId    the id of the task at the federation service
 * @param sha1      the binary to fetch
 * @param repoKey   the repository the binary belongs to
 * @param originUrl the member that has the binary, or null when any may have it
 */
public record FederationTaskModel(String taskId, String sha1, String repoKey, String originUrl) {
}
