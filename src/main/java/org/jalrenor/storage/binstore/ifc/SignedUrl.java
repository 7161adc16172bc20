package org.jalrenor.storage.binstore.ifc;

/**
 * A URL from which the client downloads a binary directly from the cloud.
 */
public record SignedUrl(String url, RedirectType redirectType) {
}
