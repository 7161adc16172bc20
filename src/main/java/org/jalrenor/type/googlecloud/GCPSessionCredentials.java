/*
 * Presents Google credentials through the AWS SDK credentials interface. Each read of the access
 * key id yields a current Google access token and the secret is always empty, and CustomGCPSigner
 * puts that key id into a bearer header.
 */
package org.jalrenor.type.googlecloud;

import com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentials;

/**
 * authentication with temporary credentials.
 */
@Slf4j
@RequiredArgsConstructor
public class GCPSessionCredentials implements AwsCredentials {

    private final GoogleCredentials credentials;

    /**
     * Get the GCP temporary token from Google credentials
     *
     * @return token String
     */
    private String getGCPToken() {
        try {
            // A failed refresh is only logged, and the token already held is returned.
            credentials.refreshIfExpired();
        } catch (IOException ioException) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to refresh GCP token", ioException);
        }
        return credentials.getAccessToken().getTokenValue();
    }

    @Override
    public String accessKeyId() {
        return getGCPToken();
    }

    @Override
    public String secretAccessKey() {
        return StringUtils.EMPTY;
    }
}
