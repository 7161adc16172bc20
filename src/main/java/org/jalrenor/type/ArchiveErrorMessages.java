package org.jalrenor.type;

import lombok.experimental.UtilityClass;

/**
 * Utility class containing error messages for archive-related operations.
 * This class cannot be instantiated.
 */
@UtilityClass
public class ArchiveErrorMessages {

    /**
     * Error message format for unsupported storage class.
     * The placeholder is replaced with the storage class name.
     */
    public static final String STORAGE_CLASS_NOT_SUPPORTED = "Storage class %s is not supported";

    /**
     * Error message format for failed initiation of restore.
     * The placeholder is replaced with the key.
     */
    public static final String INITIATE_RESTORE_ERROR = "Can not initiate restore for object with key %s";

    /**
     * Error message for missing sub-binary provider.
     */
    public static final String SUB_BINARY_PROVIDER_NOT_CREATED = "Sub binary provider is not created";

    /**
     * Error message format for unsupported sub-binary provider type.
     * The placeholder is replaced with the provider type.
     */
    public static final String SUB_BINARY_PROVIDER_NOT_SUPPORTED = "Sub binary provider type %s is not supported";

    /**
     * Error message format for illegal enum value.
     * The placeholders are replaced with the value and the type name.
     */
    public static final String ILLEGAL_ENUM_VALUE = "Illegal value %s for the type %s";

    /**
     * Error message format for illegal null enum value.
     * The placeholder is replaced with the type name.
     */
    public static final String ILLEGAL_NULL_ENUM_VALUE = "Illegal value 'null' for the type %s";
}
