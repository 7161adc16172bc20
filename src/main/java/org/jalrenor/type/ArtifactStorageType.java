package org.jalrenor.type;

import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

/**
 * Represents the types of cold storage.
 * <p>
 * This enum defines different types of storage that can be used.
 * </p>
 */
public enum ArtifactStorageType {

    /**
     * Represents the "cold" storage type.
     * Used for storing data that is infrequently accessed
     */
    COLD("cold"),

    /**
     * Represents the "warm" storage type.
     * Used for storing data that requires faster access speeds
     */
    WARM("warm");

    /**
     * Header lookups match the constant name ignoring case, not this value. ALL iterates COLD
     * before WARM.
     */
    @Getter
    private final String value;

    /**
     * A set containing all values of the enum.
     * This set is initialized using {@link EnumSet#allOf(Class)}.
     */
    public static final Set<ArtifactStorageType> ALL = EnumSet.allOf(ArtifactStorageType.class);

    ArtifactStorageType(String value) {
        this.value = value;
    }
}
