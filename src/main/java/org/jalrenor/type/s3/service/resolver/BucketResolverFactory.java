package org.jalrenor.type.s3.service.resolver;

import java.util.Locale;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the {@link BucketResolver} of an S3 provider.
 * <p>
 * Without checksum bucket routing every object is in the configured bucket. With it, the binaries are spread
 * over the buckets {@code <bucketName>-<prefix>}, one per hex prefix of {@code folderPrefixLength} characters
 * (the set {@code S3ProviderConfigUtils.getBucketNames} lists): a key whose last segment is a sha1
 * ({@code path/ab/abcdef...}) goes to the bucket of the sha1's first characters, and a key whose last segment is
 * a prefix folder ({@code path/ab}, to list it) to the bucket of that folder. Every other key (temp objects,
 * multipart upload parts) stays in the configured bucket.
 */
@UtilityClass
public class BucketResolverFactory {
    private static final Pattern SHA1 = Pattern.compile("[0-9a-fA-F]{40}");
    private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]+");

    public static BucketResolver createBucketResolver(String bucketName, boolean useChecksumBucketRouting,
            int folderPrefixLength) {
        if (!useChecksumBucketRouting) {
            return objectKey -> bucketName;
        }
        if (folderPrefixLength < 1) {
            throw new IllegalArgumentException("Checksum bucket routing needs a folder prefix length "
                    + "(rootFoldersNameLength) of at least 1, got " + folderPrefixLength);
        }
        return objectKey -> {
            String prefix = checksumPrefix(objectKey, folderPrefixLength);
            return prefix == null ? bucketName : bucketName + "-" + prefix;
        };
    }

    /**
     * @return the lower-case hex prefix the key routes by, or null when the key is not a binary nor a prefix folder
     */
    private static String checksumPrefix(String objectKey, int folderPrefixLength) {
        String lastSegment = StringUtils.substringAfterLast("/" + StringUtils.stripEnd(objectKey, "/"), "/");
        if (SHA1.matcher(lastSegment).matches()) {
            return lastSegment.substring(0, folderPrefixLength).toLowerCase(Locale.ROOT);
        }
        if (lastSegment.length() == folderPrefixLength && HEX.matcher(lastSegment).matches()) {
            return lastSegment.toLowerCase(Locale.ROOT);
        }
        return null;
    }
}
