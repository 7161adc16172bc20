/*
 * Durable task store kept as one file per task in a directory, so tasks live on disk and files
 * already present are picked up. A task's file name comes from its sha1 and repository key, and
 * its content comes from the serializer. Reads parse files back, skipping any whose name does not
 * fit the pattern or whose content fails to parse. Mutations and single-file reads run under one
 * reentrant lock, and add signals that lock's condition so a thread waiting in the queue subclass
 * wakes when work arrives.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import com.google.api.client.util.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistedTaskList<T> {

    private static final Logger log = LoggerFactory.getLogger(PersistedTaskList.class);

    private final File root;
    private final Pattern pattern;
    private final ReentrantLock lock;
    private final Condition condition;
    private final TaskSerializer<T> taskSerializer;

    public PersistedTaskList(File dir, TaskSerializer<T> taskSerializer) {
        this.root = dir;
        this.taskSerializer = taskSerializer;
        // sha1-hash-repo-repo_key
        this.pattern = Pattern.compile("(sha1-)(.*)(-repo-)(.*)");
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();
        if (!dir.exists()) {
            try {
                // A failed mkdirs is only logged: construction continues, and later adds fail to
                // write and are skipped.
                boolean created = dir.mkdirs();
                if (!created) {
                    log.error("Failed to create root directory: {} for the persisted task list", root.getName());
                } else {
                    log.debug("Root directory: {} for the persisted task list was successfully created", root.getName());
                }
            } catch (Exception e) {
                throw new RuntimeException("Failed to init persisted task list", e);
            }
        }
    }

    public void add(T t) {
        lock.lock();
        try {
            String name = toName(t);
            File file = new File(root, name);
            // FileOutputStream truncates by default, so adding a task with the same sha1 and
            // repository key replaces the earlier file rather than creating a second entry.
            try (OutputStream out = new FileOutputStream(file)) {
                IOUtils.copyLarge(taskSerializer.toStream(t), out);
                // signal wakes one waiter, and only after the content is written. Because the lock
                // is still held, the woken thread reads the file once add releases it.
                condition.signal();
                log.debug("Task: {} was successfully pushed to queue", name);
            } catch (Exception e) {
                // A write failure is logged and swallowed, so a caller cannot tell from add
                // whether the task was stored.
                log.warn("Failed to persist task: {} skipping process", name, e);
            }
        } finally {
            lock.unlock();
        }
    }

    public T getFirst() {
        lock.lock();
        try {
            // listFiles order is unspecified, so "first" means the first readable task in whatever
            // order the file system returns, not the oldest one.
            File[] files = root.listFiles();
            if (files == null) {
                return null;
            }
            for (File f : files) {
                T t = getElement(f);
                if (t != null) {
                    return t;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    public List<T> getElements() {
        // The listing here is taken without the lock, and each file is then read under it one at a
        // time. Tasks added or removed meanwhile may or may not appear in the result.
        ArrayList<T> taskDataList = Lists.newArrayList();
        File[] files = root.listFiles();
        if (files == null) {
            return taskDataList;
        }
        for (File f : files) {
            T t = getElement(f);
            if (t != null) {
                taskDataList.add(t);
            }
        }
        return taskDataList;
    }

    protected T getElement(File f) {
        lock.lock();
        try {
            Matcher matcher = pattern.matcher(f.getName());
            if (!matcher.find()) {
                return null;
            }
            try {
                // A file that fails to parse yields null and stays on disk, so later reads skip it
                // again each time.
                return taskSerializer.toObject(f);
            } catch (Exception e) {
                log.error("Failed to read task: {} from file", f.getName());
                return null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * For example, sha1 abc and repo key libs give sha1-abc-repo-libs, which the constructor's
     * pattern matches.
     */
    protected String toName(T t) {
        return "sha1-" + taskSerializer.getSha1(t) + "-repo-" + taskSerializer.getRepoKey(t);
    }

    public void remove(T t) {
        lock.lock();
        try {
            String name = toName(t);
            File file = new File(root, name);
            // The file is located by the name built from the task, so a task must keep the sha1
            // and repository key it was added with to be removable.
            boolean delete = file.delete();
            if (!delete) {
                log.error("Failed to remove task: {} from queue", name);
            } else {
                log.debug("Task: {} was successfully removed from queue", name);
            }
        } finally {
            lock.unlock();
        }
    }

    protected Lock getLock() {
        return lock;
    }

    public Condition getCondition() {
        return condition;
    }

    public void interrupt() {
        // tryLock succeeds while a poller sits in await, because await releases the lock. If
        // another thread holds the lock, no signal is sent.
        boolean locked = lock.tryLock();
        try {
            // Signal only if the lock could be taken right away
            if (locked) {
                condition.signal();
            }
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    public File getUnderlyingDirectory() {
        return root;
    }
}
