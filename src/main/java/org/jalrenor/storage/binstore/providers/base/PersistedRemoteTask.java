package org.jalrenor.storage.binstore.providers.base;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.ToString;

/**
 * A binary to fetch from a federation member, kept in the host's task table.
 */
@Getter
@ToString
public class PersistedRemoteTask {
    private static final AtomicLong ids = new AtomicLong();
    private final long id;
    private final String sha1;
    private final String repoKey;
    private final int urlHash;

    public PersistedRemoteTask(String sha1, String repoKey) {
        this(sha1, repoKey, null);
    }

    /**
     * @param remoteUrl the member to fetch from; kept as its hash code
     */
    public PersistedRemoteTask(String sha1, String repoKey, String remoteUrl) {
        this(ids.incrementAndGet(), sha1, repoKey, remoteUrl == null ? 0 : remoteUrl.hashCode());
    }

    /**
     * A task as the host's table keeps it, with the table's id.
     */
    public PersistedRemoteTask(long id, String sha1, String repoKey, int urlHash) {
        this.id = id;
        this.sha1 = sha1;
        this.repoKey = repoKey;
        this.urlHash = urlHash;
    }
}
