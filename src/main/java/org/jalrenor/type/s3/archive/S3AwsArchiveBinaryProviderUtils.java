/*
 * Checks archive-related S3 inputs. getRetrievalTier turns a configured retrieval tier name into
 * the SDK tier string. getArchivedObjectState first checks that an object's storage class equals
 * the supported one, then derives its restore state from the object's ongoing-restore value.
 */
package org.jalrenor.type.s3.archive;

import com.amazonaws.services.s3.model.Tier;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.common.ArchiveObjectState;
import org.jalrenor.type.ArchiveBinaryProviderUtils;
import org.jalrenor.type.s3.record.S3ObjectMetadata;

/**
 * Common utility methods for S3 archive binary providers
 */
@UtilityClass
public class S3AwsArchiveBinaryProviderUtils {
    @Nonnull
    public static String getRetrievalTier(@Nullable String retrievalTier) {
        // Null and "" fail here; a blank string such as " " is not empty, so it goes on to the
        // enum lookup.
        if (StringUtils.isEmpty(retrievalTier)) {
            throw new IllegalArgumentException("RetrievalTier is not defined");
        }
        try {
            Tier requested = ArchiveBinaryProviderUtils.findEnumValueIgnoreCase(Tier.class, retrievalTier);
            return requested.toString();
        } catch (Exception ignored) {
            // Any lookup failure, including a name matching no tier, ends up as this one message,
            // and the original exception is not kept as the cause.
            throw new IllegalArgumentException("Unknown retrieval tier");
        }
    }

    @NonNull
    public static ArchiveObjectState getArchivedObjectState(@NonNull String supportedClass, @NonNull S3ObjectMetadata metadata) {
        String objectStorageClass = metadata.storageClass();
        // This is an exact, case-sensitive match. A null storage class also fails, reported as
        // "Storage class null is not supported".
        if (!supportedClass.equals(objectStorageClass)) {
            throw new IllegalArgumentException(String.format("Storage class %s is not supported", objectStorageClass));
        }
        try {
            return ArchiveObjectState.fromOngoingRestore(metadata.ongoingRestore());
        } catch (IllegalArgumentException ex) {
            // Rethrown with only the original message, so the caller gets the same exception type
            // without the original stack trace.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }
}
