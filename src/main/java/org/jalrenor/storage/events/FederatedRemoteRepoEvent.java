package org.jalrenor.storage.events;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

/**
 * A federated repository had to fetch a binary from its members.
 */
@Getter
public class FederatedRemoteRepoEvent extends ApplicationEvent {
    private final String repoKey;

    public FederatedRemoteRepoEvent(Object source, String repoKey) {
        super(source);
        this.repoKey = repoKey;
    }
}
