package org.jalrenor.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.jalrenor.storage.authentication.AuthenticationTokenProvider;

/**
 * Stand-in for the hosting server's token issuer. The nodes of the example share a join key (the host setting
 * {@code host.joinKey}); the token with which a node calls another is the HMAC-SHA256 (hex) of the called node's
 * base URL ({@code http://host:port}) under that key, whatever the use case. The called node accepts a token that
 * matches its own base URL.
 */
public class StandInTokenIssuer implements AuthenticationTokenProvider {
    /** The join key of a host whose settings name none */
    public static final String DEFAULT_JOIN_KEY = "binarystore-example-join-key";

    private final String joinKey;

    public StandInTokenIssuer(String joinKey) {
        this.joinKey = joinKey;
    }

    @Override
    public String getToken(String baseUrl, String useCase) {
        // one Mac per call: a Mac is not safe for concurrent use
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, joinKey).hmacHex(baseUrl);
    }

    /**
     * @return whether the token is the one issued for the base URL
     */
    public boolean accepts(String token, String baseUrl) {
        return token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                getToken(baseUrl, null).getBytes(StandardCharsets.UTF_8));
    }
}
