package org.jalrenor.storage.concurrent;

import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

/**
 * A job run every {@code interval} {@code timeUnit}, first after {@code initialDelay}.
 */
@Getter
@Builder
public class BinaryStoreTaskConfig {
    private final String taskName;
    private final TimeUnit timeUnit;
    private final long interval;
    private final long initialDelay;
}
