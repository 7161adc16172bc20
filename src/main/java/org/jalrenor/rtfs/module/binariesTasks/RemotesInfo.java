package org.jalrenor.rtfs.module.binariesTasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * The federation service's answer to a query for members: the repository key and, in the service's order, the URL
 * of each member with the access token to call it with.
 */
@ToString
public final class RemotesInfo {
    @Getter
    private final String repoKey;
    private final Map<String, String> urlsToTokens;

    private RemotesInfo(Builder builder) {
        this.repoKey = builder.repoKey;
        this.urlsToTokens = Collections.unmodifiableMap(new LinkedHashMap<>(builder.urlsToTokens));
    }

    /**
     * @return member URL to access token
     */
    public Map<String, String> getUrlsToTokensMap() {
        return urlsToTokens;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, String> urlsToTokens = new LinkedHashMap<>();
        private String repoKey;

        private Builder() {
        }

        public Builder setRepoKey(String repoKey) {
            this.repoKey = repoKey;
            return this;
        }

        public Builder putUrlsToTokens(String url, String token) {
            urlsToTokens.put(url, token);
            return this;
        }

        public RemotesInfo build() {
            return new RemotesInfo(this);
        }
    }
}
