/*
 * Builds the Azure Blob service client for the V2 provider from that provider's string parameters.
 * initServiceClient first disables the SDK per-call response timeout through a configuration
 * object. It then picks one authentication mode in fixed precedence (SAS token, client secret,
 * account key, workload identity, else anonymous) and records the choice on the provider through
 * setAuthMethod. Next it optionally installs an OkHttp client with bounded connections. Finally it
 * resolves the endpoint and builds the client. The class is static-only; its private constructor
 * blocks instantiation.
 */
package org.jalrenor.type.azureblobstorage.v2;

import com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder;
import com.azure.core.util.Configuration;
import com.azure.core.util.ConfigurationBuilder;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.WorkloadIdentityCredentialBuilder;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
class AzureBlobStorageV2BinaryProviderConfig {
    private static final String AZURE_ENDPOINT_SUFFIX = ".blob.core.windows.net";

    /**
     * The if/else chain makes precedence matter: a provider with both sasToken and
     * accountName/accountKey set uses the SAS token. The anonymous branch never calls
     * setAuthMethod. Endpoint resolution runs last, so a missing endpoint and accountName throws
     * only after credentials were already assigned to the builder.
     */
    static BlobServiceClient initServiceClient(AzureBlobStorageV2BinaryProvider provider) {
        BlobServiceClientBuilder builder = new BlobServiceClientBuilder();
        disablePerCallTimeoutCall(builder);
        if (isSasTokenAuth(provider)) {
            // Authenticate via SAS Token
            log.debug("SAS token authentication configured.");
            assignSasTokenCredentials(provider, builder);
        } else if (isClientSecretAuth(provider)) {
            // Authenticate via Client Secret
            log.warn("Client Secret authentication configured. Consider using SAS token authentication instead.");
            assignCredentials(provider, builder);
        } else if (isStorageAccountKeyAuth(provider)) {
            // Authenticate via account name and Shared Access Key.
            log.debug("Authentication using Storage Account Shared Access Key configured.");
            assignAccountCredentials(provider, builder);
        } else if (provider.getBooleanParam("useInstanceCredentials")) {
            // Authenticate via Azure Workload/Pod identity authentication.
            builder.credential(new WorkloadIdentityCredentialBuilder()
                    .build());
            // The useInstanceCredentials flag is consulted only when none of the three
            // parameter-based modes matched, so it is ignored whenever a SAS token, client secret
            // or account key is configured.
            provider.setAuthMethod(AzureBlobStorageV2BinaryProvider.AuthMethod.INSTANCE_CREDENTIALS);
        } else {
            // Authenticate anonymously
            log.warn("No credentials configured, or not configured correctly. Using client with anonymous auth");
        }

        // Zero or a negative value keeps the SDK's default HTTP client; keepAliveDurationMinutes
        // is read only on the path below.
        if (provider.getIntParam("maxConnections") > 0) {
            // Set max connections
            configureOKHttpClient(provider, builder);
        }

        return builder
                .endpoint(getEndpoint(provider))
                .buildClient();
    }

    /**
     * Disables the per call response timeout of the SDK
     */
    private static void disablePerCallTimeoutCall(BlobServiceClientBuilder builder) {
        Configuration configuration = new ConfigurationBuilder().putProperty("AZURE_REQUEST_RESPONSE_TIMEOUT", "0").build();
        builder.configuration(configuration);
    }

    private static void configureOKHttpClient(AzureBlobStorageV2BinaryProvider provider, BlobServiceClientBuilder builder) {
        int maxConnections = provider.getIntParam("maxConnections");
        int keepAliveDuration = provider.getIntParam("keepAliveDurationMinutes");

        // Set the max requests simultaneously, and max requests per host.
        Dispatcher dispatcher = new Dispatcher();
        // One value caps three things: concurrent requests per host, total concurrent requests,
        // and idle connections kept in the pool.
        dispatcher.setMaxRequestsPerHost(maxConnections);
        dispatcher.setMaxRequests(maxConnections);
        // For example, maxConnections 50 and keepAliveDurationMinutes 5 allow at most 50 in-flight
        // requests and keep up to 50 idle connections, each evicted after 5 idle minutes.
        ConnectionPool connectionPool = new ConnectionPool(maxConnections, keepAliveDuration, TimeUnit.MINUTES);

        builder.httpClient(new OkHttpAsyncHttpClientBuilder()
                .dispatcher(dispatcher)
                .connectionPool(connectionPool)
                .build());
    }

    private static void assignAccountCredentials(AzureBlobStorageV2BinaryProvider provider, BlobServiceClientBuilder builder) {
        builder.credential(new StorageSharedKeyCredential(
                provider.getParam("accountName"),
                provider.getParam("accountKey")));
        provider.setAuthMethod(AzureBlobStorageV2BinaryProvider.AuthMethod.STORAGE_ACCOUNT_KEY);
    }

    private static boolean isSasTokenAuth(BinaryProviderBase provider) {
        // Blank means null, empty or whitespace-only, so such a value falls through to the next
        // mode.
        return StringUtils.isNotBlank(provider.getParam("sasToken"));
    }

    private static boolean isClientSecretAuth(BinaryProviderBase provider) {
        // All three values are required; a partial client-secret setup is not an error and
        // silently falls through to the account-key check.
        return StringUtils.isNotBlank(provider.getParam("clientSecret")) &&
                StringUtils.isNotBlank(provider.getParam("tenantId")) &&
                StringUtils.isNotBlank(provider.getParam("clientId"));
    }

    private static boolean isStorageAccountKeyAuth(BinaryProviderBase provider) {
        return StringUtils.isNotBlank(provider.getParam("accountName")) &&
                StringUtils.isNotBlank(provider.getParam("accountKey"));
    }

    private static void assignSasTokenCredentials(AzureBlobStorageV2BinaryProvider provider, BlobServiceClientBuilder builder) {
        // The token is trimmed before validation and use. isSasTokenAuth already ignored
        // surrounding whitespace, but the parser and the SDK would not.
        String sasToken = StringUtils.trim(provider.getParam("sasToken"));
        validateSasToken(sasToken);
        builder.sasToken(sasToken);
        provider.setAuthMethod(AzureBlobStorageV2BinaryProvider.AuthMethod.SAS_TOKEN);
    }

    private static void assignCredentials(AzureBlobStorageV2BinaryProvider provider, BlobServiceClientBuilder builder) {
        builder.credential(
                new ClientSecretCredentialBuilder()
                        .tenantId(provider.getParam("tenantId"))
                        .clientId(provider.getParam("clientId"))
                        .clientSecret(provider.getParam("clientSecret"))
                        .build()
        );
        provider.setAuthMethod(AzureBlobStorageV2BinaryProvider.AuthMethod.CLIENT_SECRET);
    }

    /**
     * Take the endpoint explicitly, or build it according to the account name and protocol.
     */
    private static String getEndpoint(BinaryProviderBase provider) {
        // An explicit endpoint wins outright, and httpsOnly is not consulted for it.
        String endpoint = provider.getParam("endpoint");
        if (StringUtils.isNotBlank(endpoint)) {
            log.debug("Endpoint explicitly given by user, setting to '{}'", endpoint);
        } else {
            boolean httpsOnly = provider.getBooleanParam("httpsOnly");
            String accountName = provider.getParam("accountName");
            if (StringUtils.isNotBlank(accountName)) {
                log.debug("httpsOnly set to {}", httpsOnly);
                // With accountName "acct" the result is the getProtocol prefix followed by
                // "acct.blob.core.windows.net".
                endpoint = AzureBlobStorageBinaryProviderUtils.getProtocol(httpsOnly) + accountName + AZURE_ENDPOINT_SUFFIX;
            } else {
                throw new IllegalArgumentException("Either the 'endpoint' field or the 'accountName' parameter must be provided.");
            }
        }
        return endpoint;
    }

    private static void validateSasToken(String sasToken) {
        boolean invalidSasToken = false;
        try {
            // The token is parsed as a query string. Pairs with blank values are dropped, so "se="
            // counts as missing. Collectors.toMap throws on a repeated parameter name, and the
            // catch below reports that as a parse failure.
            final Map<String, String> sasTokenParameters = URLEncodedUtils.parse(sasToken, StandardCharsets.UTF_8)
                    .stream()
                    .filter(nvPair -> StringUtils.isNotBlank(nvPair.getValue()))
                    .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
            // isNoneBlank is true only if all five values are present and non-blank. A token
            // carrying sp, sv, sr and sig but no se is rejected.
            invalidSasToken = !StringUtils.isNoneBlank(
                    sasTokenParameters.get("se"),  // ExpirationDate
                    sasTokenParameters.get("sp"),  // Permissions
                    sasTokenParameters.get("sv"),  // Api Version
                    sasTokenParameters.get("sr"),  // Signed Resource
                    sasTokenParameters.get("sig")  // Signature
            );
        } catch (Exception e) {
            // Any parsing error, including duplicate keys, surfaces as an IllegalArgumentException
            // that keeps the original cause.
            throw new IllegalArgumentException("Unable to parse SAS token.", e);
        }
        // The invalid-token exception is thrown outside the try block, so the catch above does not
        // rewrap it as "Unable to parse".
        if (invalidSasToken) {
            throw new IllegalArgumentException("Invalid SAS token provided.");
        }
    }
}
