/*
 * Every call builds a new pool. ClassicPool is a ThreadPoolExecutor whose execute can wrap each
 * task so it runs with a copy of the submitting thread's MDC and then restores the worker's own
 * MDC; its schedule methods throw UnsupportedOperationException. newScheduledTask initializes a
 * daemon Spring scheduler that runs the job at a fixed rate after the initial delay, both measured
 * in the config's time unit.
 */
package org.jalrenor.stubs;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.concurrent.BinaryStoreTaskConfig;
import org.jalrenor.storage.concurrent.BinaryStoreThreadPoolConfig;
import org.slf4j.MDC;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Stand-in for the hosting server's thread pools: JDK pools and Spring schedulers whose threads are named by the
 * format asked for. A classic pool runs tasks only as they come (it does not schedule them); a fixed pool can
 * also schedule.
 */
public class StandInExecutorFactory implements BinaryStoreExecutorFactory {

    /**
     * The one factory of the stand-in host; it keeps no state of its own.
     */
    public static final StandInExecutorFactory INSTANCE = new StandInExecutorFactory();

    @Override
    public BinaryStoreExecutor newClassicThreadPool(BinaryStoreThreadPoolConfig config, boolean propagateContext,
            boolean allowCoreThreadTimeOut) {
        ClassicPool pool = new ClassicPool(config, propagateContext,
                threadFactory(config.getThreadNameFormat(), config.isDaemon()));
        pool.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
        return pool;
    }

    @Override
    public BinaryStoreExecutor newFixedThreadPool(int threads, String threadNameFormat, boolean daemon) {
        return new FixedPool(threads, threadFactory(threadNameFormat, daemon));
    }

    @Override
    public ThreadPoolTaskScheduler newScheduledTask(BinaryStoreTaskConfig config, Runnable job) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix(config.getTaskName() + "-");
        scheduler.setDaemon(true);
        scheduler.initialize();
        Duration interval = Duration.of(config.getInterval(), config.getTimeUnit().toChronoUnit());
        Duration initialDelay = Duration.of(config.getInitialDelay(), config.getTimeUnit().toChronoUnit());
        scheduler.scheduleAtFixedRate(job, Instant.now().plus(initialDelay), interval);
        return scheduler;
    }

    private static ThreadFactory threadFactory(String nameFormat, boolean daemon) {
        // a format without %s names every thread the same
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(daemon).build();
    }

    private static class ClassicPool extends ThreadPoolExecutor implements BinaryStoreExecutor {
        private final boolean propagateContext;

        ClassicPool(BinaryStoreThreadPoolConfig config, boolean propagateContext, ThreadFactory threadFactory) {
            super(config.getCorePoolSize(), config.getMaxThreads(), config.getKeepAliveTimeout(),
                    config.getKeepAliveTimeoutTimeUnit(), config.getQueue(), threadFactory,
                    config.getRejectedExecutionHandler());
            this.propagateContext = propagateContext;
        }

        @Override
        public void execute(Runnable command) {
            super.execute(propagateContext ? withCallerContext(command) : command);
        }

        private static Runnable withCallerContext(Runnable command) {
            Map<String, String> context = MDC.getCopyOfContextMap();
            return () -> {
                Map<String, String> previous = MDC.getCopyOfContextMap();
                if (context == null) {
                    MDC.clear();
                } else {
                    MDC.setContextMap(context);
                }
                try {
                    command.run();
                } finally {
                    if (previous == null) {
                        MDC.clear();
                    } else {
                        MDC.setContextMap(previous);
                    }
                }
            };
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            throw notScheduling();
        }

        @Override
        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            throw notScheduling();
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            throw notScheduling();
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
                TimeUnit unit) {
            throw notScheduling();
        }

        private static UnsupportedOperationException notScheduling() {
            return new UnsupportedOperationException("A classic thread pool does not schedule tasks");
        }
    }

    private static class FixedPool extends ScheduledThreadPoolExecutor implements BinaryStoreExecutor {
        FixedPool(int threads, ThreadFactory threadFactory) {
            super(threads, threadFactory);
        }
    }
}
