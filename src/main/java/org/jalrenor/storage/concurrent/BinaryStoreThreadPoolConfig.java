/*
 * Settings that BinaryStoreExecutorFactory.newClassicThreadPool turns into a classic thread pool,
 * built with Lombok's builder.
 */
package org.jalrenor.storage.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class BinaryStoreThreadPoolConfig {
    private final int corePoolSize;
    private final int maxThreads;
    private final long keepAliveTimeout;
    /**
     * Builder.Default keeps these values when the builder leaves them unset: milliseconds, and
     * AbortPolicy, which throws RejectedExecutionException for a rejected task.
     */
    @Builder.Default
    private final TimeUnit keepAliveTimeoutTimeUnit = TimeUnit.MILLISECONDS;
    private final boolean daemon;
    private final BlockingQueue<Runnable> queue;
    private final String threadNameFormat;
    @Builder.Default
    private final RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();
}
