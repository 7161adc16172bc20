package org.jalrenor.storage.authentication;

/**
 * Issues the tokens with which this node calls another one. Handed in by the host.
 */
public interface AuthenticationTokenProvider {

    /**
     * The remote binary provider passes its remote node's base URL and its own use case name.
     */
    String getToken(String baseUrl, String useCase);
}
