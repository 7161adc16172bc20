/*
 * Collects Task objects through a builder into an immutable batch. build copies the builder's
 * list, so tasks added to the builder afterwards don't change a batch that was already built.
 */
package org.jalrenor.rtfs.module.binariesTasks;

import java.util.ArrayList;
import java.util.List;

import lombok.ToString;

/**
 * A batch of {@link Task}s sent to the federation service.
 */
@ToString
public final class Tasks {
    private final List<Task> tasks;

    private Tasks(List<Task> tasks) {
        // List.copyOf rejects null elements, so a null task added to the builder fails here at
        // build time.
        this.tasks = List.copyOf(tasks);
    }

    public List<Task> getTasksList() {
        return tasks;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Task> tasks = new ArrayList<>();

        private Builder() {
        }

        public Builder addAllTasks(Iterable<Task> tasks) {
            tasks.forEach(this.tasks::add);
            return this;
        }

        public Tasks build() {
            return new Tasks(tasks);
        }
    }
}
