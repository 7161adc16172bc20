package org.jalrenor.type.s3.service;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.jalrenor.storage.binstore.ifc.GeneratePresignedUrlParameters;
import org.jalrenor.storage.binstore.ifc.RedirectType;

/**
 * Parameters of a download redirect: the object to sign, how to sign it (S3 or CloudFront) and the response
 * headers the client should get.
 */
@Getter
@SuperBuilder(toBuilder = true)
public class SignedUrlParameters extends GeneratePresignedUrlParameters {
    private final String path;
    private final String filename;
    private final String contentType;
    private final String xrayUserName;
    private final RedirectType redirectType;
    private final boolean skipContentDisposition;
    private final long contentLength;
}
