/*
 * Scans two on-disk directory trees, one for pending additions and one for pending deletions, and
 * turns each file found into an add or delete task on a bounded worker pool. A periodic scheduler
 * calls start, which submits the scanning loop to a single-thread executor; in HA mode the loop
 * runs through a cluster lock. The loop and the tasks share the runningTasks map, keyed by file
 * name, so a file already in flight is not submitted twice. stop halts the scheduler first, then
 * the loop, then releases guard locks and shuts both pools down.
 */
package org.jalrenor.storage.binstore.providers.eventual.task;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.common.concurrency.LockingUtilImpl;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.base.FileProviderStrategy;
import org.jalrenor.storage.binstore.providers.eventual.EventuallyPersistedBinaryProvider;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.concurrent.BinaryStoreThreadPoolConfig;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.PeriodicTrigger;

/**
 * This class controls the state of the delete and add tasks for the eventual persistence runners
 */
public class EventuallyPersisterTasksManager implements Runnable, ContextListener {

    private static final Logger log = LoggerFactory.getLogger(EventuallyPersisterTasksManager.class);

    private final EventuallyPersistedBinaryProvider eventuallyPersisted;
    /**
     * File name to its submitted task. An entry is added before the task is submitted and dropped
     * through removeTask; while present, later scans skip that file name.
     */
    private final Map<String, EventuallyPersistedTask> runningTasks;
    private final ExecutorService executor;
    private final ExecutorService taskManagerExecutor;
    private final boolean isHa;
    private ThreadPoolTaskScheduler taskScheduler;
    public static final String EVENTUALLY_PERSISTED_TASK_MANAGER_LOCK_KEY = "eventually-persisted-task-manager";
    private final long eventuallyPersistedTaskManagerJobSecs;

    /**
     * Volatile because stop writes it from another thread while the loop thread reads it; every
     * loop, scan and sleep step checks it so a stop takes effect at the next check.
     */
    private volatile boolean running;
    /**
     * Read and written only inside run, so the first pass only waits out the startup delay before
     * any scanning.
     */
    private boolean active;
    private final BinaryStoreExecutorFactory binaryStoreExecutorFactory;


    public EventuallyPersisterTasksManager(EventuallyPersistedBinaryProvider eventuallyPersisted, BinaryStoreConfigService binaryStoreConfigService) {
        binaryStoreExecutorFactory = eventuallyPersisted.getCallbackService().getBinaryStoreContext().getBinaryStoreExecutorFactory();
        this.eventuallyPersisted = eventuallyPersisted;
        // The initial capacity matches the worker thread count.
        this.runningTasks = new ConcurrentHashMap<>(eventuallyPersisted.getNumberOfThreads());
        this.executor = createEventualPersisterWorkersExecutor(eventuallyPersisted.getNumberOfThreads(), eventuallyPersisted.getQueueSize());
        this.taskManagerExecutor = createEventualPersisterTaskManagerExecutor();
        this.eventuallyPersistedTaskManagerJobSecs = binaryStoreConfigService.getLongValue(BinaryStoreConstValues.eventuallyPersistedTaskManagerJobSecs);
        this.isHa = binaryStoreConfigService.isHaConfigured();
    }

    private ExecutorService createEventualPersisterTaskManagerExecutor() {
        // A single thread with a SynchronousQueue and DiscardPolicy: a submit while the loop is
        // busy is dropped silently, so repeated periodic start calls cannot stack up a second
        // loop.
        return binaryStoreExecutorFactory.newClassicThreadPool(BinaryStoreThreadPoolConfig.builder().
                corePoolSize(1).
                maxThreads(1).
                keepAliveTimeout(5).
                keepAliveTimeoutTimeUnit(TimeUnit.MINUTES).
                daemon(true).
                queue(new SynchronousQueue<>()).
                threadNameFormat("old-eventual-binary-provider-task-manager-%s").
                rejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy()).build(), false, false);
    }

    private ExecutorService createEventualPersisterWorkersExecutor(int numberOfThreads, int queueSize) {
        // Up to numberOfThreads workers, at least five kept unless fewer are configured, and
        // queueSize waiting tasks. Under CallerRunsPolicy a rejected task runs on the submitting
        // scan thread itself, which slows the scan instead of losing the file.
        return binaryStoreExecutorFactory.newClassicThreadPool(BinaryStoreThreadPoolConfig.builder().
                corePoolSize(Math.min(5, numberOfThreads)).
                maxThreads(numberOfThreads).
                keepAliveTimeout(5).
                keepAliveTimeoutTimeUnit(TimeUnit.MINUTES).
                daemon(true).
                queue(new ArrayBlockingQueue<>(queueSize)).
                threadNameFormat("old-eventual-binary-provider-%s").
                rejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy()).build(), false, true);
    }

    @Override
    public void run() {
        log.info("Starting eventual task manager thread");
        running = true;
        // With active false, the first iteration sleeps the startup delay and then the dispatcher
        // interval. Each later iteration scans the add tree, then the delete tree, then sleeps one
        // interval.
        while (running) {
            try {
                if (active) {
                    List<FileProviderStrategy> providers = Lists.newArrayList();
                    providers.add(eventuallyPersisted.getAddFileProvider());
                    providers.add(eventuallyPersisted.getDeleteFileProvider());
                    for (FileProviderStrategy provider : providers) {
                        handleProvider(provider);
                    }
                } else {
                    if (!active) {
                        sleep(eventuallyPersisted.getEventulSleepingTime());
                        active = true;
                    }
                }
                sleep(eventuallyPersisted.getDispatcherInterval());
            } catch (Exception e) {
                log.error("Failed to load eventually persisted files from '{}' and '{}", eventuallyPersisted.getAddFileProvider().toString(), eventuallyPersisted.getDeleteFileProvider().toString(), e);
            }
        }
    }

    public void start() {
        // running becomes true only once run begins. A start in the gap before that can submit
        // again, but the task executor's discard policy drops that second submit.
        if (!running) {
            log.info("Attempting to start eventual task persisted for " + eventuallyPersisted.getId());
            runningTasks.clear();
            taskManagerExecutor.submit(getRunnableTask());
        } else {
            log.debug("Eventual task persisted already started for " + eventuallyPersisted.getId());
        }
    }

    public void stop() {

        // Destroying the scheduler first stops the periodic trigger from calling start and
        // restarting the loop during shutdown.
        if (taskScheduler != null) {
            taskScheduler.destroy();
        }
        if (!running) {
            log.debug("Stopping eventual task persisted for {}", eventuallyPersisted.getId(), new Exception("Eventual Binary provider stopped while not running!"));
        } else {
            log.info("Stopping eventual task persisted for {}", eventuallyPersisted.getId());
        }
        running = false;
        try {
            ConflictsGuard<String> conflictsGuard = getExecutionGuard();
            // Force-unlocks every key still held in the execution guard, so no task's lock stays
            // held past shutdown. A failed unlock is treated as the lock already being released.
            for (String lock : conflictsGuard.keySet()) {
                try {
                    conflictsGuard.forceUnlock(lock);
                } catch (Exception e) {
                    log.debug("Error unlocking the persisted lock map", e);
                    log.info("Locks {} already released", lock);
                }
            }
            executor.shutdown();
            taskManagerExecutor.shutdown();
            // Each await can last up to the timeout in milliseconds, so stop may block for twice
            // that.
            executor.awaitTermination(eventuallyPersisted.getTimeout(), TimeUnit.MILLISECONDS);
            taskManagerExecutor.awaitTermination(eventuallyPersisted.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.error("Interrupted on stop of the persisted thread", e);
        } finally {
            runningTasks.clear();
        }
    }

    private void handleProvider(FileProviderStrategy provider) {
        if (!running) {
            return;
        }
        File root = provider.getBinariesDir();
        // listFiles gives null when root is not a readable directory, and then nothing is scanned.
        File[] folders = root.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (!running) {
                    break;
                }
                // Only direct children of each subfolder are handled. For a plain file at the root
                // level, listFiles returns null and the entry is skipped.
                File[] files = folder.listFiles(File::isFile);
                if ((files != null) && (files.length > 0)) {
                    log.trace("Found {} files in {}/{} to do", files.length, root.getName(), folder.getName());
                    for (File file : files) {
                        handleFile(file);
                    }
                }
            }
        }
    }

    private void sleep(long timeInMillis) {
        if (!running) {
            return;
        }
        try {
            // An interrupt ends the sleep early and is swallowed, so the loop goes on to its next
            // running check rather than exiting.
            Thread.sleep(timeInMillis);
        } catch (InterruptedException e) {
            if (!running) {
                log.error("Eventual persisted thread interrupted", e);
            }
        }
    }

    private void handleFile(File file) {
        if (!running) {
            return;
        }
        try {
            log.trace("Trying to activate persistence of {}", file.getName());
            // The check is by file name only. A name present in both trees is submitted from the
            // add tree first, and the delete tree entry waits until that task's entry is removed.
            if (!runningTasks.containsKey(file.getName())) {
                if (isAddTask(file)) {
                    submitAddTask(file);
                } else {
                    submitDeleteTask(file);
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            log.warn(message, e);
        }
    }


    private void submitDeleteTask(File file) {
        try {
            log.trace("Submitting 'delete task' for file  '{}' ", file.getName());
            EventuallyPersistedDeleteFileTask task = new EventuallyPersistedDeleteFileTask(file, this);
            // Recording the task before submitting means that even if the task finishes and calls
            // removeTask at once, the entry is already present to be removed, so no stale entry is
            // left.
            runningTasks.put(file.getName(), task);
            executor.submit(task);
            log.debug("'delete task' for file  '{}' was scheduled", file.getName());
        } catch (Exception e) {
            String message = String.format("Failed to submit 'delete task' for file '%s'  to the eventually persisted tasks", file.getAbsolutePath());
            log.trace(message, e);
            throw new RuntimeException(message, e);
        }
    }

    private void submitAddTask(File file) {
        try {
            log.trace("Submitting 'add task' for file  '{}' ", file.getName());
            EventuallyPersistedAddFileTask task = new EventuallyPersistedAddFileTask(file, this);
            // Same ordering as the delete path: record first, then submit.
            runningTasks.put(file.getName(), task);
            executor.submit(task);
            log.debug("'add task' for file  '{}' was scheduled", file.getName());
        } catch (Exception e) {
            String message = String.format("Failed to submit 'add task' for file '%s'  to the eventually persisted tasks", file.getAbsolutePath());
            log.trace(message, e);
            throw new RuntimeException(message, e);
        }
    }


    BinaryProvider getNextBinaryProvider() {
        return eventuallyPersisted.next();
    }

    ConflictsGuard<String> getExecutionGuard() {
        return eventuallyPersisted.getExecutionsGuard();
    }

    public long getTimeout() {
        return eventuallyPersisted.getTimeout();
    }

    private boolean isAddTask(File file) {
        // A file counts as an add only if its absolute path equals the add provider's path for the
        // same name. For example, a file named abc found in the delete tree resolves to a
        // different path and becomes a delete task.
        return file.getAbsoluteFile().equals(eventuallyPersisted.getAddFileProvider().getFile(file.getName()).getAbsoluteFile());
    }

    private Runnable getRunnableTask() {
        // With HA configured, the loop is wrapped in LockingUtilImpl.clusterExclusive under the
        // singleton conflicts guard and the lock key. Otherwise the manager itself is submitted
        // directly.
        return isHa ? () ->
                new LockingUtilImpl().
                        clusterExclusive(eventuallyPersisted.getSingletonExecutionConflictsGuard(),
                                EVENTUALLY_PERSISTED_TASK_MANAGER_LOCK_KEY, this) :
                this;
    }

    void removeTask(String sha1) {
        // Lets the next scan submit a file with this name again.
        runningTasks.remove(sha1);
    }

    @Override
    public void contextCreated() {
        log.info("Starting the task persisted for {}", eventuallyPersisted.getProviderMetaData().getId());
        initEventuallyPersisterScheduler();
        // Fires start every eventuallyPersistedTaskManagerJobSecs seconds. While the loop is
        // running, each call only logs that it has already started.
        PeriodicTrigger periodicTrigger = new PeriodicTrigger(eventuallyPersistedTaskManagerJobSecs, TimeUnit.SECONDS);
        taskScheduler.schedule(this::start, periodicTrigger);
    }

    @Override
    public void contextDestroyed() {
        log.debug("Stopping the task persisted process for {}", eventuallyPersisted.getProviderMetaData().getId());
        stop();
    }

    private void initEventuallyPersisterScheduler() {
        taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(1);
        taskScheduler.setThreadNamePrefix("EventuallyPersisterScheduler");
        taskScheduler.initialize();
    }

    ExecutorService getTaskManagerExecutor() {
        return taskManagerExecutor;
    }

}
