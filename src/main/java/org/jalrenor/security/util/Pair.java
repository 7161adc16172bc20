/*
 * Immutable holder of two values; Lombok generates getters, toString and equals/hashCode over both
 * fields.
 */
package org.jalrenor.security.util;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Two values kept together.
 */
@Getter
@EqualsAndHashCode
@ToString
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
