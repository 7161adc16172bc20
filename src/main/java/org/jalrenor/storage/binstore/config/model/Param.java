package org.jalrenor.storage.binstore.config.model;

import java.util.Objects;

import lombok.Getter;

/**
 * A named setting of a provider. Two params are the same param when they have the same name.
 */
@Getter
public class Param {
    private final String name;
    private final String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Param param && Objects.equals(name, param.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
