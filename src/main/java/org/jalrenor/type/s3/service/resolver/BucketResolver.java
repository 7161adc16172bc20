package org.jalrenor.type.s3.service.resolver;

/**
 * Tells which bucket an object key lives in.
 */
@FunctionalInterface
public interface BucketResolver {

    /**
     * @param objectKey the key of an object, or a key prefix to list
     * @return the name of the bucket that holds it
     */
    String resolve(String objectKey);
}
