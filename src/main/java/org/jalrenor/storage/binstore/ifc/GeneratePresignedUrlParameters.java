package org.jalrenor.storage.binstore.ifc;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * The request details a pre-signed URL carries as query parameters (trace id, repository, artifact, user,
 * origin of a federated request). Subtypes add what their kind of URL needs: a download redirect or the
 * upload of one part of a multipart upload.
 */
@Getter
@SuperBuilder(toBuilder = true)
public abstract class GeneratePresignedUrlParameters {
    private final String traceId;
    private final String repoKey;
    private final String projectKey;
    private final String artifactPath;
    private final String username;
    private final String repoType;
    private final String packageType;
    private final String originRepoKey;
    private final String originProjectKey;
    private final String originRepoType;
    private final String originPackageType;
}
