package org.jalrenor.storage.binstore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the type of a binary provider as it is written in the storage config ({@code <id>.type=<nativeName>}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BinaryProviderClassInfo {
    String nativeName();
}
