/*
 * Turns the headers of a binary element into the SignedUrlParameters used for a presigned URL.
 * Path and trace id come from the caller, and the content length comes from the element itself.
 * Most headers are copied through unchanged; only the sign-URL type and skip-content-disposition
 * headers are parsed, with defaults when absent.
 */
package org.jalrenor.type.s3.service;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;

@UtilityClass
public class S3SignedUrlParametersUtils {
    /**
     * Any lookup may yield null, which is passed on unchanged; only the two parsed headers below
     * are tested for it.
     */
    public static SignedUrlParameters generateSignedUrlParameters(BinaryElement request, String path, final String traceId) {
        String filename = request.getHeaders().get(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName());
        String contentType = request.getHeaders().get(BinaryElementHeaders.CONTENT_TYPE.getHeaderName());
        String xrayUserName = request.getHeaders().get(BinaryElementHeaders.SUBJECT.getHeaderName());
        String signUrlString = request.getHeaders().get(BinaryElementHeaders.SIGN_URL_TYPE.getHeaderName());
        String skipContentDispositionString = request.getHeaders().get(BinaryElementHeaders.SKIP_CONTENT_DISPOSITION.getHeaderName());
        String repoKey = request.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
        String projectKey = request.getHeaders().get(BinaryElementHeaders.PROJECT_KEY.getHeaderName());
        String artifactPath = request.getHeaders().get(BinaryElementHeaders.ARTIFACT_PATH.getHeaderName());
        String username = request.getHeaders().get(BinaryElementHeaders.USERNAME.getHeaderName());
        String repoType = request.getHeaders().get(BinaryElementHeaders.REPO_TYPE.getHeaderName());
        String packageType = request.getHeaders().get(BinaryElementHeaders.PACKAGE_TYPE.getHeaderName());
        String originRepoKey = request.getHeaders().get(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName());
        String originProjectKey = request.getHeaders().get(BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName());
        String originRepoType = request.getHeaders().get(BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName());
        String originPackageType = request.getHeaders().get(BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName());

        // These defaults hold when the matching header is absent: S3 redirect, with content
        // disposition kept.
        RedirectType redirectType = RedirectType.S3;
        boolean skipContentDisposition = false;

        if (signUrlString != null) {
            // valueOf needs an exact, case-sensitive RedirectType constant name; any other value
            // throws IllegalArgumentException out of this method.
            redirectType = RedirectType.valueOf(signUrlString);
        }
        if (skipContentDispositionString != null) {
            // parseBoolean yields true only for "true" in any letter case; values such as yes, 1
            // or an empty string give false.
            skipContentDisposition = Boolean.parseBoolean(skipContentDispositionString);
        }

        // contentLength is the element's own length rather than a header value.
        return SignedUrlParameters.builder()
                .path(path)
                .filename(filename)
                .contentType(contentType)
                .xrayUserName(xrayUserName)
                .redirectType(redirectType)
                .skipContentDisposition(skipContentDisposition)
                .traceId(traceId)
                .repoKey(repoKey)
                .projectKey(projectKey)
                .artifactPath(artifactPath)
                .username(username)
                .repoType(repoType)
                .packageType(packageType)
                .originRepoKey(originRepoKey)
                .originProjectKey(originProjectKey)
                .originRepoType(originRepoType)
                .originPackageType(originPackageType)
                .contentLength(request.getLength())
                .build();
    }
}
