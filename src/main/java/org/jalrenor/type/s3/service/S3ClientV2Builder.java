/*
 * Builds AWS SDK v2 S3 clients from a provider's string parameters: a sync client on the Apache
 * HTTP client, an async client on Netty, an async client on the CRT, a presigner, and a sync
 * client aimed at GCP with a custom signer. Each factory fills an SDK builder by running the
 * configure helpers in turn: connection limits, proxy, credentials, endpoint and region, then the
 * path-style and checksum options. It then calls build() inside withFallbackRegion, which sets the
 * aws.region system property for the length of the build and clears it afterwards. When a
 * client-side KMS key id is configured, the built client is wrapped in the S3 encryption client
 * with a KMS keyring. Credentials come from static identity and credential values, from the SDK
 * default chain, or from STS assume-role through one STS client that is created lazily and then
 * shared by every later call.
 */
package org.jalrenor.type.s3.service;

import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.type.googlecloud.CustomGCPSigner;
import org.jalrenor.type.s3.S3AwsBinaryProvider;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.Protocol;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.KmsClientBuilder;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3BaseClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.S3CrtAsyncClientBuilder;
import software.amazon.awssdk.services.s3.crt.S3CrtConnectionHealthConfiguration;
import software.amazon.awssdk.services.s3.crt.S3CrtHttpConfiguration;
import software.amazon.awssdk.services.s3.crt.S3CrtProxyConfiguration;
import software.amazon.awssdk.services.s3.multipart.MultipartConfiguration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.encryption.s3.CommitmentPolicy;
import software.amazon.encryption.s3.S3AsyncEncryptionClient;
import software.amazon.encryption.s3.S3EncryptionClient;
import software.amazon.encryption.s3.algorithms.AlgorithmSuite;
import software.amazon.encryption.s3.materials.KmsKeyring;

/**
 * Class for creating AWS S3 client. Based on the AWS SDK
 */
@Slf4j
@UtilityClass
public final class S3ClientV2Builder {
    /**
     * Shared by every impersonating build. It is created once, on first use, from whichever
     * provider asks first, so later providers reuse that client's credentials and region. It is
     * volatile so that the unlocked null check in getStsClient sees a fully published instance.
     */
    private static volatile StsClient stsClient;

    /**
     * Builds an S3 client, client-side encrypted when configured.
     *
     * @param provider The configuration for the S3 client
     * @return an S3 sync client
     */
    public static S3Client createS3Client(S3AwsBinaryProvider provider) {
        // Only logs a warning; the usePresigning flag changes nothing in the client built here.
        warnDeprecation(provider);
        S3Client client = createSyncClient(provider);
        // The async client is built every time because the sync encryption client wraps both a
        // sync and an async client. When no client-side key is set, wrapWithEncryption closes it,
        // so the caller only ever holds the returned sync client.
        S3AsyncClient asyncClient = createAsyncClient(provider);
        return wrapWithEncryption(client, asyncClient, provider);
    }

    /**
     * Builds an S3Async client, client-side encrypted when configured.
     *
     * @param provider The configuration for the S3 client
     * @return an S3 async client
     */
    static S3AsyncClient createS3AsyncClient(S3AwsBinaryProvider provider) {
        warnDeprecation(provider);
        S3AsyncClient client = createAsyncClient(provider);
        return wrapWithEncryption(client, provider);
    }

    /**
     * Builds an S3Async client using AWS-CRT, client-side encrypted when configured.
     *
     * @param provider The configuration for the S3 client
     * @return an S3 async client using AWS-CRT
     */
    static S3AsyncClient createS3CrtClient(S3AwsBinaryProvider provider) {
        warnDeprecation(provider);
        // Multipart for the CRT client is set through minimumPartSizeInBytes in createCrtClient,
        // not through configureMultipart; multipart is not turned off here when encryption is
        // used.
        S3AsyncClient client = createCrtClient(provider);
        return wrapWithEncryption(client, provider);
    }

    /**
     * Builds the S3 presigner client.
     *
     * @param provider The configuration for the S3Presigner client
     * @return the presigner client
     */
    @SuppressWarnings("java:S2095")
    static S3Presigner createS3Presigner(BinaryProviderBase provider) {
        // The presigner only gets endpoint, credentials and service configuration. No HTTP client,
        // proxy, timeout or metrics settings apply to it.
        S3Presigner.Builder presignerBuilder = S3Presigner.builder();
        configureEndpoint(provider, presignerBuilder::region, presignerBuilder::endpointOverride);
        configureCredentials(provider, presignerBuilder::credentialsProvider);
        configureMiscPropertiesPresigner(provider, presignerBuilder);
        // The configured region is the best guess, so a blank region with a set endpoint still
        // builds, using aws.region or us-east-1.
        return withFallbackRegion(provider.getParam("region"), presignerBuilder::build);
    }

    /**
     * Creates an S3 client for GCP with the given properties.
     *
     * @param provider            The configuration for the S3 client
     * @param endpoint            The endpoint for the S3 client
     * @param credentialsProvider The credentials provider for the S3 client
     * @return The S3 client for GCP
     */
    static S3Client createGcpClient(BinaryProviderBase provider, String endpoint, StaticCredentialsProvider credentialsProvider) {
        log.debug("Creating S3 client for GCP");
        // Socket timeout is not applied on this path; only pool size, connect timeout and
        // acquisition timeout come from the provider.
        ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
        setConnectionPropsApache(provider, httpClientBuilder);
        configureProxyApache(provider, httpClientBuilder);
        S3ClientBuilder s3ClientBuilder = S3Client.builder().httpClientBuilder(httpClientBuilder);
        // Replaces the SDK's default request signer with CustomGCPSigner for every request this
        // client sends.
        s3ClientBuilder.overrideConfiguration(ClientOverrideConfiguration.builder()
                .putAdvancedOption(SdkAdvancedClientOption.SIGNER, new CustomGCPSigner()).build()
        );
        // Credentials come from the caller, so the impersonation and useInstanceCredentials flags
        // are not consulted here.
        s3ClientBuilder.credentialsProvider(credentialsProvider);
        // The endpoint is used exactly as given. It does not pass through configureEndpoint, so no
        // scheme is added, no port is merged and no https check runs; a string without a scheme
        // may be rejected by the builder.
        s3ClientBuilder.endpointOverride(URI.create(endpoint));
        // An empty best guess means us-east-1 is used as a placeholder region, unless aws.region
        // is already set in the JVM.
        return withFallbackRegion("", s3ClientBuilder::build);
    }

    /**
     * Sync variant. It takes ownership of both clients: it either returns the sync client alone or
     * returns an encryption client that wraps both.
     */
    private static S3Client wrapWithEncryption(@NonNull S3Client client, @NonNull S3AsyncClient asyncClient, @NonNull BinaryProviderBase provider) {
        String kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider);
        // Not a client-side encrypted configuration.
        if (StringUtils.isBlank(kmsKeyId)) {
            // The async client is only needed by the encryption client, so it is released here
            // rather than leaked.
            asyncClient.close();
            return client;
        }
        KmsClientBuilder kmsClientBuilder = KmsClient.builder();
        // The KMS client uses the same credential choice as S3: impersonation, the default chain,
        // or static keys.
        configureCredentials(provider, kmsClientBuilder::credentialsProvider);
        String kmsRegion = provider.getParam("kmsKeyRegion");
        // Without kmsKeyRegion the KMS region is left unset. Because kmsClientBuilder.build() runs
        // inside the supplier below, it then takes the temporary aws.region value. For example,
        // with a blank kmsKeyRegion and no aws.region property, the KMS client resolves to
        // us-east-1.
        if (StringUtils.isNotBlank(kmsRegion)) {
            kmsClientBuilder.region(Region.of(kmsRegion));
        }
        // Writes use AES-256-GCM with a 12-byte IV and a 16-byte tag and no key commitment;
        // FORBID_ENCRYPT_ALLOW_DECRYPT still lets committed objects be read. The legacy wrapping
        // and unauthenticated-mode flags let it decrypt objects stored in older formats. Delayed
        // authentication lets decrypted bytes stream out before the whole GCM tag has been
        // checked.
        return withFallbackRegion(kmsRegion, () -> S3EncryptionClient.builderV4()
                .wrappedClient(client)
                .wrappedAsyncClient(asyncClient)
                .keyring(KmsKeyring.builder()
                        .wrappingKeyId(kmsKeyId)
                        .kmsClient(kmsClientBuilder.build())
                        .enableLegacyWrappingAlgorithms(true)
                        .build())
                .encryptionAlgorithm(AlgorithmSuite.ALG_AES_256_GCM_IV12_TAG16_NO_KDF)
                .commitmentPolicy(CommitmentPolicy.FORBID_ENCRYPT_ALLOW_DECRYPT)
                .enableDelayedAuthenticationMode(true)
                .enableLegacyUnauthenticatedModes(true)
                .build());
    }

    /**
     * Async variant, used by both the Netty and the CRT factories. It returns the given client
     * unchanged when no key is set, and otherwise wraps it with the same algorithm, commitment and
     * legacy settings as the sync variant.
     */
    private static S3AsyncClient wrapWithEncryption(@NonNull S3AsyncClient client, @NonNull BinaryProviderBase provider) {
        String kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider);
        // Not a client-side encrypted configuration.
        if (StringUtils.isBlank(kmsKeyId)) {
            return client;
        }
        KmsClientBuilder kmsClientBuilder = KmsClient.builder();
        configureCredentials(provider, kmsClientBuilder::credentialsProvider);
        String kmsRegion = provider.getParam("kmsKeyRegion");
        if (StringUtils.isNotBlank(kmsRegion)) {
            kmsClientBuilder.region(Region.of(kmsRegion));
        }
        return withFallbackRegion(kmsRegion, () -> S3AsyncEncryptionClient.builderV4()
                .wrappedClient(client)
                .keyring(KmsKeyring.builder()
                        .wrappingKeyId(kmsKeyId)
                        .kmsClient(kmsClientBuilder.build())
                        .enableLegacyWrappingAlgorithms(true)
                        .build())
                .encryptionAlgorithm(AlgorithmSuite.ALG_AES_256_GCM_IV12_TAG16_NO_KDF)
                .commitmentPolicy(CommitmentPolicy.FORBID_ENCRYPT_ALLOW_DECRYPT)
                .enableDelayedAuthenticationMode(true)
                .enableLegacyUnauthenticatedModes(true)
                .build());
    }

    private static S3Client createSyncClient(S3AwsBinaryProvider provider) {
        log.debug("Creating Sync S3 client");
        ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
        setConnectionPropsApache(provider, httpClientBuilder);
        // Socket timeout is applied only to the Apache sync client; the Netty path maps the same
        // value to read and write timeouts instead.
        setSocketPropsApache(provider, httpClientBuilder);
        configureProxyApache(provider, httpClientBuilder);

        S3ClientBuilder s3ClientBuilder = S3Client.builder().httpClientBuilder(httpClientBuilder);
        configureCredentials(provider, s3ClientBuilder::credentialsProvider);
        // Endpoint runs after credentials, but both only feed builder setters, so their order has
        // no effect. What matters is that all setters run before build().
        configureEndpoint(provider, s3ClientBuilder::region, s3ClientBuilder::endpointOverride);
        configureMiscProperties(provider, s3ClientBuilder);

        // Set up for metrics.
        Consumer<ClientOverrideConfiguration.Builder> metricsConfig = (builder) -> builder.addMetricPublisher(provider.getMetricPublisher());
        // Every request's metrics go to the provider's publisher. The overrideConfiguration
        // consumer adds it on top of the defaults rather than replacing other options.
        s3ClientBuilder.overrideConfiguration(metricsConfig);
        return withFallbackRegion(provider.getParam("region"), s3ClientBuilder::build);
    }

    private static S3AsyncClient createAsyncClient(S3AwsBinaryProvider provider) {
        log.debug("Creating Async S3 client");
        NettyNioAsyncHttpClient.Builder nettyClientBuilder = NettyNioAsyncHttpClient.builder();
        setConnectionPropsNetty(provider, nettyClientBuilder);
        configureProxyNetty(provider, nettyClientBuilder);
        S3AsyncClientBuilder s3AsyncClientBuilder = S3AsyncClient.builder()
                .httpClientBuilder(nettyClientBuilder);
        configureCredentials(provider, s3AsyncClientBuilder::credentialsProvider);
        configureEndpoint(provider, s3AsyncClientBuilder::region, s3AsyncClientBuilder::endpointOverride);
        // Multipart is configured before the misc options; on its own it leaves multipart off when
        // a client-side KMS key is present.
        configureMultipart(provider, s3AsyncClientBuilder);
        configureMiscProperties(provider, s3AsyncClientBuilder);

        // Set up for metrics.
        s3AsyncClientBuilder.overrideConfiguration(c -> c.addMetricPublisher(provider.getMetricPublisher()));
        return withFallbackRegion(provider.getParam("region"), s3AsyncClientBuilder::build);
    }

    private static S3AsyncClient createCrtClient(S3AwsBinaryProvider provider) {
        log.debug("Creating CRT S3 client");
        S3CrtAsyncClientBuilder s3CrtBuilder = S3AsyncClient.crtBuilder();
        S3CrtHttpConfiguration.Builder httpConfigBuilder = S3CrtHttpConfiguration.builder();
        // Connection health, connection timeout and proxy all go onto one S3CrtHttpConfiguration
        // builder, which is built once at the end.
        configureCrtConnectionHealth(provider, httpConfigBuilder);
        setConnectionPropsCrt(provider, httpConfigBuilder);
        configureProxyCrt(provider, httpConfigBuilder);
        configureCredentials(provider, s3CrtBuilder::credentialsProvider);
        configureEndpoint(provider, s3CrtBuilder::region, s3CrtBuilder::endpointOverride);
        configureMiscPropertiesCrt(provider, s3CrtBuilder);

        // crtTargetThroughputInGbps is parsed with Double.valueOf, so a missing value raises
        // NullPointerException and a non-numeric one raises NumberFormatException; neither is
        // caught here.
        s3CrtBuilder.httpConfiguration(httpConfigBuilder.build())
                .targetThroughputInGbps(Double.valueOf(provider.getParam("crtTargetThroughputInGbps")));
        // A size of zero or less leaves the CRT's own default part size in place.
        long multipartElementSize = provider.getLongParam("multipartElementSize");
        if (multipartElementSize > 0) {
            s3CrtBuilder.minimumPartSizeInBytes(multipartElementSize);
        }
        return withFallbackRegion(provider.getParam("region"), s3CrtBuilder::build);
    }

    /**
     * Configures the connection health settings for the CRT client.
     *
     * @param provider          The configuration for the S3 client
     * @param httpConfigBuilder The builder for the CRT HTTP configuration
     */
    private static void configureCrtConnectionHealth(S3AwsBinaryProvider provider, S3CrtHttpConfiguration.Builder httpConfigBuilder) {
        // Only when health checks are enabled: a connection whose throughput stays below
        // crtMinimumThroughputInBps for the timeout is treated as unhealthy.
        if (provider.getBooleanParam("crtEnableConnectionHealth")) {
            int timeoutSeconds = provider.getIntParam("crtMinimumThroughputTimeoutSeconds");
            httpConfigBuilder.connectionHealthConfiguration(
                    S3CrtConnectionHealthConfiguration.builder()
                            .minimumThroughputInBps(provider.getLongParam("crtMinimumThroughputInBps"))
                            .minimumThroughputTimeout(Duration.ofSeconds(Math.max(2, timeoutSeconds)))
                            .build());
        }
    }

    /**
     * Configures the credentials provider for the S3 client.
     *
     * @param provider            The configuration for the S3 client
     * @param credentialsConsumer The credentials provider consumer
     */
    private static void configureCredentials(BinaryProviderBase provider, Consumer<AwsCredentialsProvider> credentialsConsumer) {
        // Check if we are impersonating another user
        if (provider.getBooleanParam("impersonation")) {
            impersonate(provider, credentialsConsumer);
        } else {
            boolean useInstanceCredentials = provider.getBooleanParam("useInstanceCredentials");
            // Leaving the consumer uncalled keeps the builder's default credentials provider
            // chain.
            if (useInstanceCredentials) {
                log.debug("Connecting to S3 using default provider chain");
            } else {
                log.debug("Connecting to S3 using credentials");
                // Throws IllegalArgumentException when identity or credential is blank, before any
                // client is built.
                credentialsConsumer.accept(buildCredentialsProvider(provider));
            }
        }
    }

    /**
     * Returns the STS client for the given provider. If the client is not initialized, it will be initialized.
     *
     * @param provider The configuration for the S3 client
     * @return The STS client
     */
    private static StsClient getStsClient(BinaryProviderBase provider) {
        // Fast path without locking once the client exists. The provider argument is ignored from
        // then on.
        if (stsClient != null) {
            return stsClient;
        }
        // Double-checked locking on the class, so concurrent first callers build only one STS
        // client.
        synchronized (S3ClientV2Builder.class) {
            if (stsClient == null) {
                StsClientBuilder stsClientBuilder = StsClient.builder();
                // The STS client uses the default chain or the static keys of the first provider.
                // That identity is the one that assumes the target role.
                if (!provider.getBooleanParam("useInstanceCredentials")) {
                    stsClientBuilder.credentialsProvider(buildCredentialsProvider(provider));
                }
                // Built under the same region fallback, using the first provider's region as the
                // best guess.
                stsClient = withFallbackRegion(provider.getParam("region"), stsClientBuilder::build);
                if (log.isDebugEnabled()) {
                    // Calls STS GetCallerIdentity only when debug logging is on, so a failing STS
                    // call can then surface during initialization.
                    log.debug("Initialized STS client. Caller identity: {}", stsClient.getCallerIdentity().arn());
                }
            }
            return stsClient;
        }
    }

    /**
     * Obtains a credential provider using STS.
     *
     * @param provider            The configuration for the S3 client
     * @param credentialsConsumer The credentials provider consumer
     */
    private static void impersonate(BinaryProviderBase provider, Consumer<AwsCredentialsProvider> credentialsConsumer) {
        String roleArn = provider.getParam("targetPrincipal");
        // isValidArn decides what is accepted; a blank or rejected value fails fast with the value
        // in the message.
        if (!S3ProviderConfigUtils.isValidArn(roleArn)) {
            throw new IllegalArgumentException("Missing or invalid targetPrincipal field in config: " + roleArn);
        }
        credentialsConsumer.accept(StsAssumeRoleCredentialsProvider.builder()
                .stsClient(getStsClient(provider))
                .refreshRequest(AssumeRoleRequest.builder()
                        .roleArn(roleArn)
                        .roleSessionName(StringUtils.substringAfterLast(roleArn, "/"))
                        .build())
                .build());
    }

    /**
     * Builds the credentials provider for the given provider.
     *
     * @param provider The configuration
     * @return The credentials provider
     */
    @NonNull
    static StaticCredentialsProvider buildCredentialsProvider(BinaryProviderBase provider) {
        // identity is used as the access key id and credential as the secret key.
        String identity = provider.getParam("identity");
        if (StringUtils.isBlank(identity)) {
            throw new IllegalArgumentException("Missing identity field in config");
        }
        String credential = provider.getParam("credential");
        if (StringUtils.isBlank(credential)) {
            throw new IllegalArgumentException("Missing credential field in config");
        }
        // Both values were checked as non-blank above, so the returned provider always holds a
        // full key pair.
        return StaticCredentialsProvider.create(
                AwsBasicCredentials.create(identity, credential));
    }

    /**
     * Configures the endpoint and region for the S3 client.
     *
     * @param provider         The configuration for the S3 client
     * @param regionConsumer   The region consumer
     * @param endpointConsumer The endpoint consumer
     * @throws IllegalArgumentException if the endpoint is blank and the region is blank
     * @throws IllegalArgumentException if the endpoint is not https and encryption is used
     */
    private static void configureEndpoint(@NonNull BinaryProviderBase provider,
                                          @NonNull Consumer<Region> regionConsumer,
                                          @NonNull Consumer<URI> endpointConsumer) {
        String endpoint = provider.getParam("endpoint");
        String region = provider.getParam("region");
        String kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider);
        boolean sseKms = provider.getBooleanParam("server-side-encryption-aws-kms");
        // The region is passed on even when an endpoint is also given, so the SDK signs for that
        // region against the custom host.
        if (StringUtils.isNotBlank(region)) {
            regionConsumer.accept(Region.of(region));
        }

        // If the endpoint is blank, we are using the default S3 endpoint.
        if (StringUtils.isBlank(endpoint)) {
            // Blank endpoint and blank region cannot work together, because the default endpoint
            // is chosen from the region.
            if (StringUtils.isBlank(region)) {
                throw new IllegalArgumentException("If endpoint is left blank, region has to be filled");
            }
            log.info("Using default S3 endpoint, with region {}", region);
            return;
        }

        // Prefixing // makes URI parse a bare host[:port] as an authority. For example,
        // s3.example.com:9000 becomes //s3.example.com:9000, with host s3.example.com and port
        // 9000.
        URI configuredURI = URI.create(endpoint.contains("://") ? endpoint : "//" + endpoint);
        Protocol protocol = provider.getBooleanParam("useHttp") ? Protocol.HTTP : Protocol.HTTPS;
        // getHost is null for authorities that URI cannot parse as a server name, for example
        // names with underscores; the raw authority, port included, is then used.
        String host = configuredURI.getHost() != null ? configuredURI.getHost() : configuredURI.getAuthority();
        // Recreate the endpoint with the protocol.
        endpoint = String.format("%s://%s", protocol, host);
        int port = provider.getIntParam("port") > 0 ? provider.getIntParam("port") : configuredURI.getPort();
        if (port > 0) {
            endpoint = String.format("%s:%s", endpoint, port);
        }
        URI uri = URI.create(endpoint);

        // If encryption is used, check if the endpoint is https.
        if (!uri.getScheme().equals("https") && (StringUtils.isNotBlank(kmsKeyId) || sseKms)) {
            throw new IllegalArgumentException("When using encryption, the endpoint must be https");
        }

        log.info("Using endpoint {}", endpoint);
        endpointConsumer.accept(uri);
    }

    /**
     * Sets the connection properties for the Apache HTTP client.
     * This method allow us to configure the connection properties such as max connections, connection timeout, etc.
     *
     * @param provider The configuration for the S3 client
     * @param builder  The builder for the Apache HTTP client
     */
    private static void setConnectionPropsApache(@NonNull BinaryProviderBase provider, @NonNull ApacheHttpClient.Builder builder) {
        // Zero or negative values leave the SDK defaults in place. All timeouts in this class are
        // read as milliseconds.
        int maxConnections = provider.getIntParam("maxConnections");
        if (maxConnections > 0) {
            log.debug("Setting S3 max connections to {}", maxConnections);
            // Caps the Apache connection pool.
            builder.maxConnections(maxConnections);
        }

        int connectionTimeout = provider.getIntParam("connectionTimeout");
        if (connectionTimeout > 0) {
            log.debug("Setting S3 connection timeout to {}", connectionTimeout);
            builder.connectionTimeout(Duration.of(connectionTimeout, ChronoUnit.MILLIS));
        }

        int connectionAcquisitionTimeout = provider.getIntParam("connectionAcquisitionTimeout");
        if (connectionAcquisitionTimeout > 0) {
            log.debug("Setting S3 connection acquisition timeout to {}", connectionAcquisitionTimeout);
            builder.connectionAcquisitionTimeout(Duration.of(connectionAcquisitionTimeout, ChronoUnit.MILLIS));
        }
    }

    /**
     * Split from setConnectionPropsApache so that createGcpClient can reuse the connection
     * settings without the socket timeout.
     */
    private static void setSocketPropsApache(@NonNull BinaryProviderBase provider, @NonNull ApacheHttpClient.Builder builder) {
        int socketTimeout = provider.getIntParam("socketTimeout");
        if (socketTimeout > 0) {
            log.debug("Setting S3 socket timeout to {}", socketTimeout);
            builder.socketTimeout(Duration.of(socketTimeout, ChronoUnit.MILLIS));
        }
    }

    private static void setConnectionPropsNetty(@NonNull BinaryProviderBase provider, @NonNull NettyNioAsyncHttpClient.Builder builder) {
        int maxConnections = provider.getIntParam("maxConnections");
        if (maxConnections > 0) {
            log.debug("Setting S3 max connections to {}", maxConnections);
            // Netty has no connection count setting; maxConcurrency limits concurrent requests,
            // which also bounds its pool.
            builder.maxConcurrency(maxConnections);
        }

        int connectionTimeout = provider.getIntParam("connectionTimeout");
        if (connectionTimeout > 0) {
            log.debug("Setting S3 connection timeout to {}", connectionTimeout);
            builder.connectionTimeout(Duration.of(connectionTimeout, ChronoUnit.MILLIS));
        }

        int connectionAcquisitionTimeout = provider.getIntParam("connectionAcquisitionTimeout");
        if (connectionAcquisitionTimeout > 0) {
            log.debug("Setting S3 connection acquisition timeout to {}", connectionAcquisitionTimeout);
            builder.connectionAcquisitionTimeout(Duration.of(connectionAcquisitionTimeout, ChronoUnit.MILLIS));
        }

        int socketTimeout = provider.getIntParam("socketTimeout");
        if (socketTimeout > 0) {
            log.debug("Setting S3 socket timeout to {}", socketTimeout);
            // One socketTimeout value drives both read and write timeouts; for example, 30000
            // gives 30 seconds each.
            builder.readTimeout(Duration.of(socketTimeout, ChronoUnit.MILLIS));
            builder.writeTimeout(Duration.of(socketTimeout, ChronoUnit.MILLIS));
        }
    }

    /**
     * The CRT configuration takes only a connection timeout here. maxConnections and socketTimeout
     * only log a warning, and connectionAcquisitionTimeout is not read at all.
     */
    private static void setConnectionPropsCrt(@NonNull BinaryProviderBase provider, @NonNull S3CrtHttpConfiguration.Builder builder) {
        int maxConnections = provider.getIntParam("maxConnections");
        if (maxConnections > 0) {
            log.warn("maxConnections is not supported for CRT client");
        }

        int connectionTimeout = provider.getIntParam("connectionTimeout");
        if (connectionTimeout > 0) {
            log.debug("Setting S3 connection timeout to {}", connectionTimeout);
            builder.connectionTimeout(Duration.of(connectionTimeout, ChronoUnit.MILLIS));
        }

        int socketTimeout = provider.getIntParam("socketTimeout");
        if (socketTimeout > 0) {
            log.warn("socketTimeout is not supported for CRT client");
        }
    }

    /**
     * Configures the proxy for the Apache HTTP client.
     *
     * @param provider The configuration for the S3 client
     * @param builder  The builder for the Apache HTTP client
     */
    private static void configureProxyApache(@NonNull BinaryProviderBase provider, @NonNull ApacheHttpClient.Builder builder) {
        ProxyConfiguration.Builder proxyConfigBuilder = ProxyConfiguration.builder();
        String proxyHost = provider.getParam("proxyHost");
        if (StringUtils.isNotBlank(proxyHost)) {
            String proxyEndpoint = String.format("%s://%s", Protocol.HTTP, proxyHost);
            int proxyPort = provider.getIntParam("proxyPort");
            if (proxyPort > 0) {
                proxyEndpoint = String.format("%s:%d", proxyEndpoint, proxyPort);
            }
            log.debug("Setting proxy endpoint to {}", proxyEndpoint);
            proxyConfigBuilder.endpoint(URI.create(proxyEndpoint));
        }
        String nonProxyHost = provider.getParam("nonProxyHost");
        // Only one non-proxy host can be given, taken as a single entry.
        if (StringUtils.isNotBlank(nonProxyHost)) {
            proxyConfigBuilder.addNonProxyHost(nonProxyHost);
        }
        String proxyIdentity = provider.getParam("proxyIdentity");
        // Checked against null rather than blank, so an empty string still sets an empty username;
        // the same holds for the password below.
        if (proxyIdentity != null) {
            proxyConfigBuilder.username(proxyIdentity);
        }
        String proxyCredential = provider.getParam("proxyCredential");
        if (proxyCredential != null) {
            proxyConfigBuilder.password(proxyCredential);
        }
        // Without proxyHost, everything gathered above is discarded and the client uses no proxy
        // configured here.
        if (StringUtils.isNotBlank(proxyHost)) {
            builder.proxyConfiguration(proxyConfigBuilder.build());
        }
    }

    /**
     * Configures the proxy for the Netty client.
     *
     * @param provider The configuration for the S3 client
     * @param builder  The builder for the Netty client
     */
    private static void configureProxyNetty(@NonNull BinaryProviderBase provider, @NonNull NettyNioAsyncHttpClient.Builder builder) {
        // Fully qualified because the Netty ProxyConfiguration has the same simple name as the
        // Apache class imported above.
        software.amazon.awssdk.http.nio.netty.ProxyConfiguration.Builder proxyConfigBuilder
                = software.amazon.awssdk.http.nio.netty.ProxyConfiguration.builder();
        String proxyHost = provider.getParam("proxyHost");
        if (StringUtils.isNotBlank(proxyHost)) {
            proxyConfigBuilder.host(proxyHost);
        }
        // Unlike the Apache path, host and port are set separately, and the port may be set even
        // with no host; it is then discarded by the final check.
        int proxyPort = provider.getIntParam("proxyPort");
        if (proxyPort > 0) {
            proxyConfigBuilder.port(proxyPort);
        }
        String nonProxyHost = provider.getParam("nonProxyHost");
        if (StringUtils.isNotBlank(nonProxyHost)) {
            // Set.of holds exactly one host here; a value containing commas is not split.
            proxyConfigBuilder.nonProxyHosts(Set.of(nonProxyHost));
        }
        String proxyIdentity = provider.getParam("proxyIdentity");
        if (proxyIdentity != null) {
            proxyConfigBuilder.username(proxyIdentity);
        }
        String proxyCredential = provider.getParam("proxyCredential");
        if (proxyCredential != null) {
            proxyConfigBuilder.password(proxyCredential);
        }
        if (StringUtils.isNotBlank(proxyHost)) {
            builder.proxyConfiguration(proxyConfigBuilder.build());
        }
    }

    /**
     * Mirrors configureProxyNetty for the CRT, minus non-proxy hosts.
     */
    private static void configureProxyCrt(@NonNull BinaryProviderBase provider, @NonNull S3CrtHttpConfiguration.Builder httpConfigBuilder) {
        S3CrtProxyConfiguration.Builder proxyConfigBuilder = S3CrtProxyConfiguration.builder();
        String proxyHost = provider.getParam("proxyHost");
        if (StringUtils.isNotBlank(proxyHost)) {
            proxyConfigBuilder.host(proxyHost);
        }
        int proxyPort = provider.getIntParam("proxyPort");
        if (proxyPort > 0) {
            proxyConfigBuilder.port(proxyPort);
        }
        String nonProxyHost = provider.getParam("nonProxyHost");
        if (StringUtils.isNotBlank(nonProxyHost)) {
            // The value is only warned about, so requests to that host still go through the proxy
            // when one is set.
            log.warn("Non-proxy hosts are not supported for CRT client");
        }
        String proxyIdentity = provider.getParam("proxyIdentity");
        if (proxyIdentity != null) {
            proxyConfigBuilder.username(proxyIdentity);
        }
        String proxyCredential = provider.getParam("proxyCredential");
        if (proxyCredential != null) {
            proxyConfigBuilder.password(proxyCredential);
        }
        if (StringUtils.isNotBlank(proxyHost)) {
            httpConfigBuilder.proxyConfiguration(proxyConfigBuilder.build());
        }
    }

    private static void configureMultipart(@NonNull BinaryProviderBase provider, @NonNull S3AsyncClientBuilder clientBuilder) {
        // This check uses the same key lookup as wrapWithEncryption, so multipart stays off
        // exactly when the Netty client will be wrapped for encryption.
        String kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider);
        // If client-side encryption is used, multipart is not supported.
        if (StringUtils.isNotBlank(kmsKeyId)) {
            log.warn("Multipart upload is not supported when using client-side encryption");
            return;
        }
        MultipartConfiguration.Builder multipartConfigBuilder = MultipartConfiguration.builder()
                .thresholdInBytes(provider.getLongParam("multiPartLimit"));
        if (provider.getLongParam("multipartElementSize") > 0) {
            // The part size is set only when positive; otherwise the SDK default part size
            // applies.
            multipartConfigBuilder.minimumPartSizeInBytes(provider.getLongParam("multipartElementSize"));
        }
        clientBuilder
                .multipartEnabled(true)
                .multipartConfiguration(multipartConfigBuilder.build());
    }

    /**
     * Shared by the sync and Netty builders through the S3BaseClientBuilder type. Each flag only
     * changes a setting when it is true.
     */
    private static void configureMiscProperties(@NonNull BinaryProviderBase provider, S3BaseClientBuilder<?, ?> clientBuilder) {
        if (provider.getBooleanParam("enablePathStyleAccess")) {
            clientBuilder.forcePathStyle(true);
        }
        if (provider.getBooleanParam("disableChecksumValidation")) {
            // WHEN_REQUIRED computes request checksums and validates response checksums only for
            // operations that demand them, instead of on every call.
            clientBuilder.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED);
            clientBuilder.responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
        }
        if (provider.getBooleanParam("disableChunkedEncoding")) {
            // This replaces the whole S3Configuration on the builder.
            clientBuilder.serviceConfiguration(S3Configuration.builder()
                    .chunkedEncodingEnabled(false)
                    .build());
        }
    }

    /**
     * Same options as configureMiscProperties for the CRT builder, which does not share that base
     * type; chunked encoding cannot be changed here.
     */
    private static void configureMiscPropertiesCrt(@NonNull BinaryProviderBase provider, S3CrtAsyncClientBuilder crtBuilder) {
        if (provider.getBooleanParam("enablePathStyleAccess")) {
            crtBuilder.forcePathStyle(true);
        }
        if (provider.getBooleanParam("disableChecksumValidation")) {
            crtBuilder.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED);
            crtBuilder.responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
        }
        if (provider.getBooleanParam("disableChunkedEncoding")) {
            log.warn("disableChunkedEncoding is not supported for CRT client");
        }
    }

    private static void configureMiscPropertiesPresigner(@NonNull BinaryProviderBase provider, S3Presigner.Builder presignerBuilder) {
        boolean enablePathStyleAccess = provider.getBooleanParam("enablePathStyleAccess");
        boolean disableChunkedEncoding = provider.getBooleanParam("disableChunkedEncoding");
        // Unlike the client helpers, this always sets a service configuration and passes both
        // flags through, true or false.
        presignerBuilder.serviceConfiguration(S3Configuration.builder()
                .pathStyleAccessEnabled(enablePathStyleAccess)
                .chunkedEncodingEnabled(!disableChunkedEncoding)
                .build());
    }

    /**
     * Checked by the three client factories but not by the presigner or GCP paths.
     */
    private static void warnDeprecation(@NonNull BinaryProviderBase provider) {
        if (provider.getBooleanParam("usePresigning")) {
            log.warn("The property usePresigning is not used by the current S3 provider and will be deprecated");
        }
    }

    /**
     * The AWS SDK requires a region to be set, so we set it to a default value if it is not set. This
     * is a workaround for the following, which assumes there is a region set on the Running EC2
     * instance or AWS_REGION env variable is set.
     *
     * @see software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain
     */
    private static synchronized <T> T withFallbackRegion(String bestGuessRegion, @NonNull Supplier<T> builder) {
        // synchronized because aws.region is JVM-wide; two concurrent builds could otherwise clear
        // each other's temporary value in the middle of a build.
        boolean isFallback = false;
        String fallback = StringUtils.isNotBlank(bestGuessRegion)
                ? bestGuessRegion
                : Region.US_EAST_1.id();
        // An existing aws.region always wins over the best guess and is never touched. For
        // example, with aws.region=eu-west-1 and a best guess of us-west-2, the builder sees
        // eu-west-1.
        if (StringUtils.isBlank(System.getProperty("aws.region"))) {
            System.setProperty("aws.region", fallback);
            isFallback = true;
        }
        try {
            // The builder reads region settings while build() runs, which is why the whole build
            // happens inside the supplier.
            return builder.get();
        } finally {
            if (isFallback) {
                // Removed only when set here, so a value set elsewhere survives; exceptions from
                // the build still pass to the caller.
                System.clearProperty("aws.region");
            }
        }
    }
}
