package org.jalrenor.storage.binstore.providers.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A binary to fetch from a federation member, as the legacy JSON task files of the {@code _tasks} and
 * {@code _error} folders hold it. Read only to move those tasks into the host's task table.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteTaskData {
    private String sha1;
    private String repoKey;
}
