/*
 * Mutable pairing of a remote URL with a counter: the URL is fixed, while the counter can be
 * replaced. The constructor unboxes its Integer, so passing null throws NullPointerException.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

public class FederatedRemote {

    private final String remoteUrl;
    private int remoteCounter;

    public FederatedRemote(String remoteUrl, Integer remoteCounter) {
        this.remoteUrl = remoteUrl;
        this.remoteCounter = remoteCounter;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public Integer getRemoteCounter() {
        return remoteCounter;
    }

    public void setRemoteCounter(int fdRemoteCounter) {
        this.remoteCounter = fdRemoteCounter;
    }
}
