package org.jalrenor.storage.binstore.providers.federated.v1;

import java.io.File;
import java.io.InputStream;

/**
 * Since the task list contains several task classes, we need different action to identify the differences
 * between each class.
 */
public interface TaskSerializer<T> {

    /**
     * Convert a task file to T
     * @param taskFile - the task file
     * @return the {@link T} type
     */
    T toObject(File taskFile);

    /**
     * Extract the sha1 from task.
     *
     * @param t - object to extract the sha1.
     * @return the sha1
     */
    String getSha1(T t);

    /**
     * Extract the repository key from task.
     * @param t - object to extract the repository key.
     * @return the repo key
     */
    String getRepoKey(T t);

    /**
     * Convert a task to stream.
     * @param t - the task
     * @return an {@link InputStream}
     */
    InputStream toStream(T t);
}
