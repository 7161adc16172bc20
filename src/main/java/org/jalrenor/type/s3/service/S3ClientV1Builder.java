/*
 * Builds an AWS SDK v1 S3 client from a provider's string, boolean and int parameters.
 * createS3Client is the single entry point. It picks a plain or client-side KMS encryption
 * builder, then applies endpoint and region, a ClientConfiguration with proxy, pool, timeout and
 * protocol settings, and credentials, in that order, before building. Each step reads the provider
 * directly and mutates the same builder, and no state is kept between calls. Missing credentials
 * or an unknown crypto mode raise IllegalArgumentException before anything is built.
 */
package org.jalrenor.type.s3.service;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Builder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.CryptoConfiguration;
import com.amazonaws.services.s3.model.CryptoMode;
import com.amazonaws.services.s3.model.KMSEncryptionMaterialsProvider;

import java.net.URI;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

@Slf4j
final class S3ClientV1Builder {

    private S3ClientV1Builder() {
        // Throwing rather than leaving the constructor empty also blocks creation through
        // reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated"); // NOSONAR
    }

    @SuppressWarnings("java:S1874")
    static AmazonS3 createS3Client(BinaryProviderBase provider) {
        // This sets a JVM-wide system property, so it affects every SDK v1 client in the process,
        // not only this one; it runs before any builder is created.
        disableDeprecationAnnouncement();
        // The order below matters: the endpoint and ClientConfiguration must already be on the
        // builder for logEndpointIfPresent to print anything, and build() comes last because every
        // step mutates this one builder.
        AwsClientBuilder<? extends AmazonS3Builder, ? extends AmazonS3> clientBuilder = createClientBuilder(provider);
        configureEndpoint(provider, clientBuilder);
        configureClient(provider, clientBuilder);
        configureCredentials(provider, clientBuilder);
        logEndpointIfPresent(clientBuilder);
        return clientBuilder.build();
    }

    private static AwsClientBuilder<? extends AmazonS3Builder, ? extends AmazonS3> createClientBuilder(BinaryProviderBase provider) {
        // Blank means null, empty or whitespace-only, so any of these gives a plain client instead
        // of an encryption client.
        String kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider);
        AmazonS3Builder<? extends AmazonS3Builder, ? extends AmazonS3> builder =
                StringUtils.isBlank(kmsKeyId) ? AmazonS3ClientBuilder.standard() : createEncryptionClientBuilder(kmsKeyId, provider);
        // Both flags are only ever switched on here; false or absent leaves the builder default
        // untouched.
        if (provider.getBooleanParam("enablePathStyleAccess")) {
            builder.setPathStyleAccessEnabled(true);
        }
        if (provider.getBooleanParam("disableChunkedEncoding")) {
            builder.setChunkedEncodingDisabled(true);
        }
        return builder;
    }

    private static void configureEndpoint(BinaryProviderBase provider, AwsClientBuilder clientBuilder) {
        String endpoint = provider.getParam("endpoint");
        String region = provider.getParam("region");
        // Without an endpoint only the region is set, and the port parameter is ignored.
        if (StringUtils.isBlank(endpoint)) {
            log.info("Using default S3 endpoint, with region {}", region);
            clientBuilder.setRegion(region);
            return;
        }
        // A bare value such as s3.local:9000 would parse as scheme s3.local with no host, so it is
        // prefixed with // to be read as an authority: host s3.local, port 9000. Any scheme, path
        // or query of a full URL is dropped below; only host and port are kept.
        URI uri = URI.create(endpoint.contains("://") ? endpoint : "//" + endpoint);
        if (uri.getHost() != null) {  // When endpoint is a URL or a host name, with or without port
            endpoint = uri.getHost();
        } else { // When endpoint is a name that URIs take for no host name (e.g. with an underscore)
            endpoint = uri.getAuthority();
        }
        int port = provider.getIntParam("port") > 0 ? provider.getIntParam("port") : uri.getPort();
        if (port > 0) {
            endpoint = String.format("%s:%s", endpoint, port);
        }
        // The region is passed as the signing region for the custom endpoint.
        AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(endpoint, region);
        clientBuilder.setEndpointConfiguration(endpointConfiguration);
    }

    private static void configureClient(BinaryProviderBase provider, AwsClientBuilder clientBuilder) {
        ClientConfiguration config = new ClientConfiguration();
        // The override applies only when presigning and SSE-KMS are both enabled; either one alone
        // keeps the default signer.
        if (provider.getBooleanParam("usePresigning") && provider.getBooleanParam("server-side-encryption-aws-kms")) {
            config.setSignerOverride("AWSS3V4SignerType");
        }
        fillProxyData(config, provider);
        setConnectionManagerProps(config, provider);
        // Without useHttp the ClientConfiguration keeps its default protocol, HTTPS.
        if (provider.getBooleanParam("useHttp")) { config.setProtocol(Protocol.HTTP); }
        clientBuilder.setClientConfiguration(config);
    }

    private static void configureCredentials(BinaryProviderBase provider,
                                             AwsClientBuilder<? extends AmazonS3Builder, ? extends AmazonS3> clientBuilder) {
        boolean useInstanceCredentials = provider.getBooleanParam("useInstanceCredentials");
        // No credentials provider is set, so the builder falls back to the SDK's default provider
        // chain.
        if (useInstanceCredentials) {
            log.debug("Connecting to S3 using default provider chain");
        } else {
            log.debug("Connecting to S3 using credentials");
            // createCredentials throws IllegalArgumentException if identity or credential is
            // blank, which aborts createS3Client before build.
            clientBuilder.withCredentials(new AWSStaticCredentialsProvider(createCredentials(provider)));
        }
    }

    private static AmazonS3EncryptionClientBuilder createEncryptionClientBuilder(String kmsKeyId, BinaryProviderBase provider) {
        log.debug("Creating S3 Encryption client");
        String region = provider.getParam("kmsKeyRegion");
        // The fallback happens only when kmsKeyRegion is null, not when it is merely empty.
        if (region == null) {
            region = provider.getParam("region");
        }

        CryptoConfiguration cryptoConfig = new CryptoConfiguration(getCryptoMode(provider));
        // If neither parameter is set, no KMS region is given to the crypto configuration.
        if (region != null) {
            log.trace("Using KMS key region {}", region);
            cryptoConfig.withAwsKmsRegion(RegionUtils.getRegion(region));
        }

        return AmazonS3EncryptionClientBuilder
                .standard()
                .withEncryptionMaterials(new KMSEncryptionMaterialsProvider(kmsKeyId))
                .withCryptoConfiguration(cryptoConfig);
    }

    private static CryptoMode getCryptoMode(BinaryProviderBase provider) {
        String kmsCryptoMode = provider.getParam("kmsCryptoMode");
        if (StringUtils.isBlank(kmsCryptoMode)) {
            return CryptoMode.EncryptionOnly;
        }
        try {
            // valueOf needs the exact, case-sensitive constant name, for example
            // AuthenticatedEncryption.
            return CryptoMode.valueOf(kmsCryptoMode);
        } catch (IllegalArgumentException e) {
            // The cast passes the array as one log argument instead of spreading it as varargs, so
            // all modes appear in the message.
            log.error("Can't parse S3 KMS crypto mode. supported modes: {}", (Object) CryptoMode.values());
            log.debug("", e);
            // The new exception carries no cause; the original is only in the debug log.
            throw new IllegalArgumentException("Can't parse S3 KMS crypto mode.");
        }
    }

    private static void setConnectionManagerProps(ClientConfiguration config, BinaryProviderBase provider) {
        int maxConnectionsPropValue = provider.getIntParam("maxConnections");
        // Each of the three settings applies only when positive; zero or negative keeps the
        // ClientConfiguration default. Both timeouts are in milliseconds.
        if (maxConnectionsPropValue > 0) {
            log.debug("Setting S3 max connections to {}", maxConnectionsPropValue);
            config.setMaxConnections(maxConnectionsPropValue);
        }

        int connectionTimeout = provider.getIntParam("connectionTimeout");
        if (connectionTimeout > 0) {
            log.debug("Setting S3 connection timeout to {}", connectionTimeout);
            config.setConnectionTimeout(connectionTimeout);
        }

        int socketTimeout = provider.getIntParam("socketTimeout");
        if (socketTimeout > 0) {
            log.debug("Setting S3 socket timeout to {}", socketTimeout);
            config.setSocketTimeout(socketTimeout);
        }
    }

    private static void fillProxyData(final ClientConfiguration clientConfiguration,
            final BinaryProviderBase provider) {
        String proxyHost = provider.getParam("proxyHost");
        // String proxy settings are applied whenever non-null, even if empty, while the port below
        // needs a positive value.
        if (proxyHost != null) {
            clientConfiguration.setProxyHost(proxyHost);
        }

        String nonProxyHost = provider.getParam("nonProxyHost");
        if (nonProxyHost != null) {
            clientConfiguration.setNonProxyHosts(nonProxyHost);
        }

        int proxyPort = provider.getIntParam("proxyPort");
        if (proxyPort > 0) {
            clientConfiguration.setProxyPort(proxyPort);
        }

        String proxyIdentity = provider.getParam("proxyIdentity");
        if (proxyIdentity != null) {
            clientConfiguration.setProxyUsername(proxyIdentity);
        }

        String proxyCredential = provider.getParam("proxyCredential");
        if (proxyCredential != null) {
            clientConfiguration.setProxyPassword(proxyCredential);
        }
    }

    private static AWSCredentials createCredentials(BinaryProviderBase provider) {
        String identity = provider.getParam("identity");
        // Identity is checked first, so when both are missing the message names identity.
        if (StringUtils.isBlank(identity)) {
            throw new IllegalArgumentException("Missing identity field in config");
        }
        String credential = provider.getParam("credential");
        if (StringUtils.isBlank(credential)) {
            throw new IllegalArgumentException("Missing credential field in config");
        }
        return new BasicAWSCredentials(identity, credential);
    }

    private static void logEndpointIfPresent(@NonNull AwsClientBuilder<? extends AmazonS3Builder, ? extends AmazonS3> builder) {
        // getEndpoint is null when no custom endpoint was set, so the default-endpoint path logs
        // nothing here. The protocol printed comes from the ClientConfiguration, not from the
        // endpoint string.
        if (builder.getClientConfiguration() != null && builder.getEndpoint() != null) {
            log.info("Connecting to S3 endpoint: '{}://{}'",
                    builder.getClientConfiguration().getProtocol(), builder.getEndpoint().getServiceEndpoint());
        }
    }

    private static void disableDeprecationAnnouncement(){
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
    }
}
