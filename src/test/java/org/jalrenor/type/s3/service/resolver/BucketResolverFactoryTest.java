/*
 * Checks how a key maps to a bucket. Without routing every key goes to the base bucket. With
 * routing, a key under filestore/<prefix>/ goes to bucket-<prefix> for the configured prefix
 * length, while keys under the _p and _uploads folders and the bare filestore root stay in the
 * base bucket. A prefix length of 0 is refused.
 */
package org.jalrenor.type.s3.service.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BucketResolverFactoryTest {
    private static final String SHA1 = "ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12";

    @Test
    void withoutRoutingEveryKeyGoesToTheBucket() {
        BucketResolver resolver = BucketResolverFactory.createBucketResolver("bucket", false, 2);

        assertEquals("bucket", resolver.resolve("filestore/ab/" + SHA1));
        assertEquals("bucket", resolver.resolve("filestore/ab"));
    }

    @Test
    void withRoutingABinaryGoesToTheBucketOfItsSha1Prefix() {
        assertEquals("bucket-ab", BucketResolverFactory.createBucketResolver("bucket", true, 2)
                .resolve("filestore/ab/" + SHA1));
        // With length 5 the folder ab12c gives bucket-ab12c, although the file name after it is in
        // upper case.
        assertEquals("bucket-ab12c", BucketResolverFactory.createBucketResolver("bucket", true, 5)
                .resolve("filestore/ab12c/" + SHA1.toUpperCase()));
    }

    @Test
    void withRoutingAPrefixFolderGoesToItsBucket() {
        assertEquals("bucket-ab", BucketResolverFactory.createBucketResolver("bucket", true, 2)
                .resolve("filestore/ab/"));
    }

    @Test
    void withRoutingTempAndUploadKeysStayInTheBucket() {
        BucketResolver resolver = BucketResolverFactory.createBucketResolver("bucket", true, 2);

        assertEquals("bucket", resolver.resolve("filestore/_p/_pre_1234abcd/ef01-4a5b-8c9d-0123456789ab_trace_repo"));
        assertEquals("bucket", resolver.resolve("filestore/_uploads/1234abcd/ef01-4a5b-8c9d-0123456789ab"));
        assertEquals("bucket", resolver.resolve("filestore"));
    }

    @Test
    void routingNeedsAPrefixLength() {
        assertThrows(IllegalArgumentException.class, () -> BucketResolverFactory.createBucketResolver("bucket", true, 0));
    }
}
