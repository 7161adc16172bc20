package org.jalrenor.rtfs.module.binariesTasks;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A message of the federation service about one binary: a query (by sha1 or repository key), a binary this member
 * fetched, or the status of an import task. Fields not set are null.
 */
@Getter
@ToString
@EqualsAndHashCode
public final class Task {
    private final String sha1;
    private final String repoKey;
    private final String taskId;
    private final STATUS status;

    private Task(Builder builder) {
        this.sha1 = builder.sha1;
        this.repoKey = builder.repoKey;
        this.taskId = builder.taskId;
        this.status = builder.status;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sha1;
        private String repoKey;
        private String taskId;
        private STATUS status;

        private Builder() {
        }

        public Builder setSha1(String sha1) {
            this.sha1 = sha1;
            return this;
        }

        public Builder setRepoKey(String repoKey) {
            this.repoKey = repoKey;
            return this;
        }

        public Builder setTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setStatus(STATUS status) {
            this.status = status;
            return this;
        }

        public Task build() {
            return new Task(this);
        }
    }
}
