/*
 * Lists the header keys a binary element can carry, each constant paired with a fixed string name
 * exposed through getHeaderName.
 */
package org.jalrenor.storage.binstore.ifc.model;

import lombok.Getter;

@Getter
public enum BinaryElementHeaders {
    REPOSITORY_KEY("repoKey"),
    LOCAL_ONLY("localOnly"),
    USERNAME("username"),
    SUBJECT("subject"),
    STORAGE_TYPE("storageType"),
    REPO_TYPE("repoType"),
    PROJECT_KEY("projectKey"),
    PACKAGE_TYPE("packageType"),
    ORIGIN_REPO_TYPE("originRepoType"),
    ORIGIN_REPOSITORY_KEY("originRepoKey"),
    ORIGIN_PROJECT_KEY("originProjectKey"),
    ORIGIN_PACKAGE_TYPE("originPackageType"),
    ARTIFACT_PATH("artifactPath"),
    OBJECT_RESTORE_STATE("objectRestoreState"),
    TRACE_ID("traceId"),
    SKIP_FEDERATED("skipFederated"),
    CONTENT_TYPE("contentType"),
    ARTIFACT_NAME("artifactName"),
    SKIP_CACHE("skipCache"),
    INTERNAL_ORIGIN_URL("internalOriginUrl"),
    FEDERATED_REPO("federatedRepo"),
    EMPTY_STREAM("emptyStream"),
    SKIP_CONTENT_DISPOSITION("skipContentDisposition"),
    SIGN_URL_TYPE("signUrlType"),
    REPO_PATH_ID("repoPathId"),
    INVOKE_ARCHIVE_OPERATION("invokeArchiveOperation"),
    EVENT_SOURCE("eventSource"),
    ACCEPT_INTERNAL_REDIRECT("acceptInternalRedirect");

    /**
     * The string form of the key differs from the constant's name (REPOSITORY_KEY is repoKey), so
     * name() and this value cannot be used interchangeably.
     */
    private final String headerName;

    BinaryElementHeaders(String headerName) {
        this.headerName = headerName;
    }
}
