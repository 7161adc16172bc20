package org.jalrenor.type;

import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

/**
 * Represents the types of archive operations.
 * <p>
 * This enum provides predefined types for operations that can be performed.
 */
public enum ArchiveOperationType {

    /**
     * Operation to check if an object is warm.
     */
    IS_OBJECT_WARM("is_object_warm"),

    /**
     * Operation to initiate restore of an object.
     */
    INITIATE_RESTORE("initiate_restore");

    /**
     * Header lookups match the constant name ignoring case, not this value; the two differ only in
     * case.
     */
    @Getter
    private final String value;

    /**
     * A set containing all values of the enum.
     * This set is initialized using {@link EnumSet#allOf(Class)}.
     */
    public static final Set<ArchiveOperationType> ALL = EnumSet.allOf(ArchiveOperationType.class);

    ArchiveOperationType(String value) {
        this.value = value;
    }
}
