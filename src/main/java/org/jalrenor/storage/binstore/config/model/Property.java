/*
 * Holds one name-value pair of a provider's properties; equality and hash use the name only, so a
 * set of properties keeps at most one entry per name, whatever its value.
 */
package org.jalrenor.storage.binstore.config.model;

import java.util.Objects;

import lombok.Getter;

/**
 * A named property of a provider, kept apart from its params.
 */
@Getter
public class Property {
    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property property && Objects.equals(name, property.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
