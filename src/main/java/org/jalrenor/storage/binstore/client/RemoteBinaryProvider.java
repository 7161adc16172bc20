/*
 * Serves binaries from another node's binary store over HTTP, by forwarding each call to the
 * matching endpoint. Each operation builds its request through prepare, which copies the known
 * element headers and adds the checksum and length headers, and sends it on the one pooled client
 * through execute. An IOException there becomes a BinaryStorageException through failure, which
 * also switches the provider off; tryToActivate switches it on again once a ping succeeds, at most
 * once per check period. The active, lastCheck and destroyed fields are shared by all request
 * threads. initialize must run before any call, since it builds the URL, the auth interceptor and
 * the client; destroy closes the client and keeps the provider off for good.
 */
package org.jalrenor.storage.binstore.client;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.StorageInfoImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.binstore.validators.EnterpriseBinaryProviderProtector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of the binary store of another node (a cluster node or a federation member) at {@code remoteUrl}. It
 * goes inactive when the node fails and active again when the node answers.
 * <p>
 * The protocol: {@code HEAD}/{@code GET}/{@code DELETE} {@code /binarystore/binaries/{sha1}}, {@code PUT
 * /binarystore/binaries/{sha1}} ({@code PUT /binarystore/binaries} when the sha1 is known only once sent; the node
 * answers with the checksums of the stored binary), {@code GET /binarystore/ping}, {@code GET /binarystore/storage}
 * (the node's {@code StorageInfo} as JSON) and {@code GET /binarystore/list?subDir=} (the {@code BinaryElement}s of
 * the node's {@code collectFiles} as an object stream). The
 * {@link BinaryElementHeaders} of a request go as HTTP headers of the same name.
 */
@BinaryProviderClassInfo(nativeName = "remote")
public class RemoteBinaryProvider extends BinaryProviderBase implements StateAwareBinaryProvider,
        BinaryProviderFileCollectionSupport {
    private static final Logger log = LoggerFactory.getLogger(RemoteBinaryProvider.class);

    public static final String SHA1_HEADER = "X-Checksum-Sha1";
    public static final String SHA2_HEADER = "X-Checksum-Sha256";
    public static final String MD5_HEADER = "X-Checksum-Md5";
    public static final String LENGTH_HEADER = "X-Binary-Length";
    /**
     * Passed to the token provider with the node's base URL when a token is requested for a call.
     */
    private static final String REMOTE_BINARY_PROVIDER_USE_CASE = "$remote-binary-provider$";
    private static final String BINARIES_PATH = "/binarystore/binaries";
    /**
     * The classes a listing carries: the {@code BinaryElement}s of the remote node with their header maps.
     */
    private static final ObjectInputFilter LISTING_FILTER = ObjectInputFilter.Config.createFilter(
            BinaryElementImpl.class.getName() + ";java.util.HashMap;java.util.Map$Entry;!*");

    /**
     * Whether the remote node may answer a read with a redirect (e.g. to a signed URL of its cloud storage).
     */
    protected boolean remoteMemberRedirect;
    /**
     * Time in ms of the last failure or of the last reactivation ping; tryToActivate compares and
     * swaps it so that only one thread pings per period.
     */
    private final AtomicLong lastCheck = new AtomicLong();
    /**
     * Volatile because request threads read and write it without a lock.
     */
    private volatile boolean active = true;
    private volatile boolean destroyed;
    /**
     * Trimmed and without trailing slashes, so appending a path such as "/binarystore/ping" never
     * gives a double slash.
     */
    private String remoteUrl;
    private URI remoteUri;
    /**
     * Minimum gap in ms between reactivation pings, counted from the last failure or ping.
     */
    private long checkPeriod;
    private HttpRequestInterceptor authInterceptor;
    private CloseableHttpClient client;
    private BinaryProviderProtector binaryProviderProtector;

    @Override
    public void initialize() {
        super.initialize();
        // Checked only by addStream, through permittedByLicense.
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(), getParam("endpoint"),
                getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService());
        String url = StringUtils.stripEnd(StringUtils.trim(getParam("remoteUrl")), "/");
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Param 'remoteUrl' of binary provider '" + getId() + "' is missing");
        }
        try {
            remoteUri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Param 'remoteUrl' of binary provider '" + getId() +
                    "' is not a URL: '" + url + "'", e);
        }
        // A value like "node1:8443" parses as a URI with scheme "node1" and no host; it is refused
        // here because getBaseUrl and isRemoteNode need the host.
        if (remoteUri.getHost() == null) {
            throw new IllegalArgumentException("Param 'remoteUrl' of binary provider '" + getId() +
                    "' has no host: '" + url + "'");
        }
        remoteUrl = url;
        checkPeriod = getLongParam("checkPeriod");
        // Must be set before the next line: the interceptor copies this flag when it is
        // constructed and never reads the field again.
        remoteMemberRedirect = Boolean.parseBoolean(StringUtils.trim(getProperty("remoteMemberRedirect")));
        authInterceptor = initAuthInterceptor();
        client = createClient();
        log.debug("Remote binary provider '{}' initialized for {}", getId(), remoteUrl);
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    /**
     * The client of the remote node, with the connection params ({@code connectionTimeout}, {@code socketTimeout}
     * and {@code connectionPoolTimeToLive} in ms, {@code maxConnections}, {@code connectionRetry}, and the JSON
     * {@code proxyConfig}) and the auth interceptor.
     */
    private CloseableHttpClient createClient() {
        // A zero or negative maxConnections still gives a pool of one connection.
        int maxConnections = Math.max(getIntParam("maxConnections"), 1);
        RequestConfig.Builder requestConfig = RequestConfig.custom()
                .setConnectTimeout(getIntParam("connectionTimeout"))
                .setSocketTimeout(getIntParam("socketTimeout"));
        // The per-route limit equals the total, so requests to the single remote node may use the
        // whole pool.
        HttpClientBuilder builder = HttpClients.custom()
                .setMaxConnTotal(maxConnections)
                .setMaxConnPerRoute(maxConnections)
                .setConnectionTimeToLive(getLongParam("connectionPoolTimeToLive"), TimeUnit.MILLISECONDS)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(getIntParam("connectionRetry"), false));
        String proxyConfig = getParam("proxyConfig");
        if (StringUtils.isNotBlank(proxyConfig)) {
            ProxyConfig proxy = JsonUtils.getInstance().readValue(proxyConfig, ProxyConfig.class);
            // Set in the default request config, so every request of this client goes through the
            // proxy.
            requestConfig.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
            if (StringUtils.isNotBlank(proxy.getUsername())) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                // The credentials apply only to the proxy's host and port, not to the remote node.
                credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
                        new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        if (authInterceptor != null) {
            // Added last, so it runs after the builder's own request interceptors, again for each
            // request that follows a redirect.
            builder.addInterceptorLast(authInterceptor);
        }
        return builder.setDefaultRequestConfig(requestConfig.build()).build();
    }

    /**
     * @return the interceptor that authenticates each request to the remote node; by default with the host's token
     * for the remote node's base URL
     */
    protected HttpRequestInterceptor initAuthInterceptor() {
        // The token is fetched from the host's token provider anew for each request the
        // interceptor handles, not cached here.
        return new SignedURLAwareAuthInterceptor(remoteMemberRedirect) {
            @Override
            protected String getOrCreateToken() {
                return getCallbackService().getBinaryStoreContext().getTokenProvider().get()
                        .getToken(getBaseUrl(), REMOTE_BINARY_PROVIDER_USE_CASE);
            }
        };
    }

    /**
     * Adds the checksums and the length of the binary sent to the remote node; a null checksum or a negative
     * (unknown) length is left out.
     */
    protected void addRequestMetaHeaders(HttpRequestBase request, String md5, String sha1, long length) {
        // setHeader replaces any value of the same name that prepare copied from the request
        // headers.
        if (sha1 != null) {
            request.setHeader(SHA1_HEADER, sha1);
        }
        if (md5 != null) {
            request.setHeader(MD5_HEADER, md5);
        }
        if (length >= 0) {
            request.setHeader(LENGTH_HEADER, String.valueOf(length));
        }
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        // A 404 means the binary is absent; any other status of 300 or more throws through
        // assertSuccess, and a 2xx means present.
        HttpHead head = prepare(new HttpHead(remoteUrl + BINARIES_PATH + "/" + request.getSha1()),
                request.getHeaders(), request.getMd5(), request.getSha1(), request.getLength());
        return execute(head, response -> {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return addResponse(BinaryElementState.NOT_PRESENT, request);
            }
            assertSuccess(response, "exists of " + request.getSha1());
            return addResponse(BinaryElementState.PRESENT, request);
        });
    }

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        HttpGet get = prepare(new HttpGet(remoteUrl + BINARIES_PATH + "/" + request.getSha1()),
                request.getHeaders(), request.getMd5(), request.getSha1(), request.getLength());
        // Sent without a handler because the returned stream must outlive this call; the caller
        // closes it, which frees the connection.
        CloseableHttpResponse response = execute(get);
        try {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                throw new BinaryNotFoundException("Could not find content for '" + request.getSha1() +
                        "' on remote node " + remoteUrl);
            }
            // A refusal here is a BinaryStorageException, a RuntimeException, so the response is
            // closed below without switching the provider off.
            assertSuccess(response, "getStream of " + request.getSha1());
            return response.getEntity().getContent();
        } catch (IOException e) {
            IOUtils.closeQuietly(response);
            // Only IOExceptions, such as a failure while reading the error body, switch the
            // provider off.
            throw failure(e);
        } catch (RuntimeException e) {
            IOUtils.closeQuietly(response);
            throw e;
        }
    }

    /**
     * Sends the binary; its checksums and length go as meta headers when known before it is sent.
     */
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) {
        // Checked before anything is read or sent, so a refused license leaves the stream
        // untouched.
        permittedByLicense();
        Map<String, String> headers = binaryStream.getHeaders();
        // Example: a stream whose sha1 is computed only while read makes getSha1 throw
        // IllegalStateException, so sha1 and md5 are null and the PUT goes to
        // "/binarystore/binaries" without a sha1.
        String sha1 = knownBeforeSent(binaryStream::getSha1);
        String md5 = sha1 == null ? null : knownBeforeSent(binaryStream::getMd5);
        // Without a sha1 the length comes from the Content-Length header: with "1024" the request
        // carries X-Binary-Length 1024; with no header it is -1 and the length header is left out.
        long length = sha1 == null ? NumberUtils.toLong(headers.get(FilePersistenceHelper.CONTENT_LENGTH), -1) :
                binaryStream.getLength();
        HttpPut put = prepare(new HttpPut(remoteUrl + BINARIES_PATH + (sha1 == null ? "" : "/" + sha1)), headers,
                md5, sha1, length);
        // With sha1 unknown the entity length is -1, so the body is sent chunked even when the
        // length header was set.
        put.setEntity(new InputStreamEntity(binaryStream.getStream(), sha1 == null ? -1 : length));
        return execute(put, response -> {
            assertSuccess(response, "addStream");
            // The stored element takes its checksums and length from the remote node's answer; a
            // missing length header gives -1.
            return getCallbackService().createBinaryElement(header(response, SHA1_HEADER),
                    header(response, SHA2_HEADER), header(response, MD5_HEADER),
                    NumberUtils.toLong(header(response, LENGTH_HEADER), -1), headers);
        });
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        HttpDelete delete = prepare(new HttpDelete(remoteUrl + BINARIES_PATH + "/" + request.getSha1()),
                request.getHeaders(), request.getMd5(), request.getSha1(), request.getLength());
        return execute(delete, response -> {
            assertSuccess(response, "delete of " + request.getSha1());
            // The node answers with the text "true" or "false"; any other body also gives false.
            return Boolean.parseBoolean(EntityUtils.toString(response.getEntity()).trim());
        });
    }

    @Override
    public StorageInfo getStorageInfo() {
        HttpGet get = prepare(new HttpGet(remoteUrl + "/binarystore/storage"), null, null, null, -1);
        return execute(get, response -> {
            assertSuccess(response, "getStorageInfo");
            // Expects totalSpace, usageSpace and freeSpace as JSON numbers in the body.
            Map<?, ?> info = JsonUtils.getInstance().readValue(EntityUtils.toString(response.getEntity()), Map.class);
            return new StorageInfoImpl(((Number) info.get("totalSpace")).longValue(),
                    ((Number) info.get("usageSpace")).longValue(), ((Number) info.get("freeSpace")).longValue());
        });
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        // While inactive and within the check period this returns false without calling the node.
        if (!tryToActivate()) {
            log.error("BinaryProvider '{}' is not accessible ", getId());
            return false;
        }
        try {
            // A non-200 answer gives false without switching the provider off; a connection
            // failure switches it off and also gives false.
            return ping();
        } catch (BinaryStorageException e) {
            return false;
        }
    }

    /**
     * Writes the binaries that the remote node lists to the stream.
     */
    @Override
    public void collectFiles(String subDir, Map<String, String> requestHeaders, ObjectOutputStream out) {
        // Example: subDir "a b/c" is sent as "?subDir=a+b%2Fc"; a null subDir sends no query.
        String query = subDir == null ? "" : "?subDir=" + URLEncoder.encode(subDir, StandardCharsets.UTF_8);
        HttpGet get = prepare(new HttpGet(remoteUrl + "/binarystore/list" + query), requestHeaders, null, null, -1);
        execute(get, response -> {
            assertSuccess(response, "collectFiles of " + subDir);
            // The constructor reads the stream header, so an empty body already ends in the
            // EOFException below and the listing is empty.
            try (ObjectInputStream in = new ObjectInputStream(response.getEntity().getContent())) {
                // Set before the first readObject; a class outside the filter fails with an
                // IOException, which like any other switches the provider off.
                in.setObjectInputFilter(LISTING_FILTER);
                // Ends only by the EOFException thrown at the end of the stream.
                while (true) {
                    Object element = in.readObject();
                    try {
                        out.writeObject(element);
                        // Resets the output's back-reference table after each element, so it does
                        // not keep every element written so far.
                        out.reset();
                    } catch (IOException e) {
                        throw new BinaryStorageException("Could not pass on the listing of remote node " + remoteUrl +
                                ": " + e.getMessage(), e);
                    }
                }
            } catch (EOFException e) {
                return null;
            } catch (ClassNotFoundException e) {
                // Wrapped so that it takes the same path as an unreadable stream: through failure,
                // which switches the provider off.
                throw new IOException(e);
            }
        });
    }

    /**
     * @return whether the remote node answers
     */
    protected boolean ping() {
        HttpGet get = prepare(new HttpGet(remoteUrl + "/binarystore/ping"), null, null, null, -1);
        return execute(get, response -> {
            // The body is read and discarded before the status is checked.
            EntityUtils.consume(response.getEntity());
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        });
    }

    private <T extends HttpRequestBase> T prepare(T request, Map<String, String> headers, String md5, String sha1,
            long length) {
        if (headers != null) {
            // Only headers named in BinaryElementHeaders are forwarded; any others in the map are
            // dropped.
            for (BinaryElementHeaders header : BinaryElementHeaders.values()) {
                String value = headers.get(header.getHeaderName());
                if (value != null) {
                    request.setHeader(header.getHeaderName(), value);
                }
            }
        }
        addRequestMetaHeaders(request, md5, sha1, length);
        return request;
    }

    private <T> T execute(HttpRequestBase request, ResponseHandler<T> handler) {
        try {
            // With a handler the client releases the connection once the handler returns, so the
            // handlers need not close the response.
            return client.execute(request, handler);
        } catch (IOException e) {
            throw failure(e);
        }
    }

    private CloseableHttpResponse execute(HttpRequestBase request) {
        try {
            return client.execute(request);
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * The remote node could not be reached: the provider goes inactive.
     */
    private BinaryStorageException failure(IOException e) {
        markInactive(e);
        // When the exception has no message, the root cause's class and message are used instead.
        return new BinaryStorageException("Could not reach remote node " + remoteUrl + ": " +
                StringUtils.defaultIfBlank(e.getMessage(), ExceptionUtils.getRootCauseMessage(e)), e);
    }

    private void assertSuccess(HttpResponse response, String operation) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        // Any 3xx that the client did not follow, and any 4xx or 5xx, counts as a refusal; the
        // status code goes into the exception.
        if (status >= HttpStatus.SC_MULTIPLE_CHOICES) {
            String message = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            throw new BinaryStorageException("Remote node " + remoteUrl + " refused the " + operation + ": " +
                    response.getStatusLine() + (message.isBlank() ? "" : ": " + message.trim()), status);
        }
    }

    private static String header(HttpResponse response, String name) {
        // Null when the remote node did not send the header.
        return response.containsHeader(name) ? response.getFirstHeader(name).getValue() : null;
    }

    private void permittedByLicense() {
        String errorMessage = "Remote binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    /**
     * @return the checksum, null when it is known only once the binary was read
     */
    private static String knownBeforeSent(Supplier<String> checksum) {
        try {
            return checksum.get();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Switches the provider off after a failure of the remote node, and tells the host when it was on.
     */
    protected void markInactive(Exception e) {
        // Set on every failure, so tryToActivate waits a full check period from the latest failure
        // before pinging again.
        lastCheck.set(System.currentTimeMillis());
        boolean wasActive = active;
        active = false;
        log.error("Remote binary provider '{}' of {} deactivated due to: {}", getId(), remoteUrl, e.getMessage());
        log.debug("", e);
        // The host is told only on the switch from active to inactive; later failures are just
        // logged.
        if (wasActive) {
            getCallbackService().notifyError(getId(), getType(), e);
        }
    }

    /**
     * Asks the remote node, at most once per {@code checkPeriod} ms, whether it answers again.
     */
    @Override
    public boolean tryToActivate() {
        if (destroyed) {
            return false;
        }
        long last = lastCheck.get();
        long now = System.currentTimeMillis();
        // Example: with checkPeriod 15000 and a failure at time 0, a call at 10000 returns false
        // at once; at 16000 the thread whose compareAndSet succeeds pings, and concurrent callers
        // return false without pinging.
        if (!active && now - last > checkPeriod && lastCheck.compareAndSet(last, now)) {
            try {
                // A ping answered with a status other than 200 leaves the provider off, with
                // lastCheck at this attempt, so the next try waits another period.
                if (ping()) {
                    active = true;
                    log.info("Remote binary provider '{}' of {} activated", getId(), remoteUrl);
                }
            } catch (RuntimeException e) {
                // Covers the BinaryStorageException that failure throws when the node cannot be
                // reached, after it has reset lastCheck.
                log.debug("Remote binary provider '{}' of {} is still not accessible", getId(), remoteUrl, e);
            }
        }
        return active;
    }

    @Override
    public boolean isReadActive() {
        // A destroyed provider is never active, whatever the active flag says.
        return active && !destroyed;
    }

    @Override
    public boolean isWriteActive() {
        return isReadActive();
    }

    /**
     * The provider is removed (its node left): it stays inactive.
     */
    @Override
    public void destroy() {
        // Set before the client is closed, so tryToActivate returns false instead of pinging
        // through a closed client.
        destroyed = true;
        IOUtils.closeQuietly(client);
        log.debug("Remote binary provider '{}' of {} destroyed", getId(), remoteUrl);
    }

    private String getBaseUrl() {
        try {
            return new URI(remoteUri.getScheme(), null, remoteUri.getHost(), remoteUri.getPort(), null, null, null)
                    .toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isRemoteNode(HttpHost target) {
        // A null target counts as the remote node; otherwise the host must match ignoring case,
        // and the ports must match after defaults are applied.
        return target == null || (target.getHostName().equalsIgnoreCase(remoteUri.getHost()) &&
                effectivePort(target.getSchemeName(), target.getPort()) ==
                        effectivePort(remoteUri.getScheme(), remoteUri.getPort()));
    }

    private static int effectivePort(String scheme, int port) {
        if (port != -1) {
            return port;
        }
        return "https".equalsIgnoreCase(scheme) ? 443 : 80;
    }

    /**
     * Adds the bearer token to each request to the remote node (unless the request has its own authorization), and
     * tells the node whether it may redirect. A request that follows a redirect to another host (a signed URL) is
     * sent without the token: the URL carries its own signature.
     */
    protected abstract class SignedURLAwareAuthInterceptor implements HttpRequestInterceptor {
        private final boolean remoteMemberRedirect;

        protected SignedURLAwareAuthInterceptor(boolean remoteMemberRedirect) {
            this.remoteMemberRedirect = remoteMemberRedirect;
        }

        @Override
        public void process(HttpRequest request, HttpContext context) {
            // The target host is that of the request being sent, so after a redirect to another
            // host (such as a signed URL) no token or redirect header is added.
            if (!isRemoteNode(HttpClientContext.adapt(context).getTargetHost())) {
                return;
            }
            // A request that already carries an Authorization header keeps it; a blank token adds
            // nothing.
            if (!request.containsHeader(HttpHeaders.AUTHORIZATION)) {
                String token = getOrCreateToken();
                if (StringUtils.isNotBlank(token)) {
                    request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
                }
            }
            if (remoteMemberRedirect) {
                // Tells the remote node that it may answer a read with a redirect.
                request.setHeader(BinaryElementHeaders.ACCEPT_INTERNAL_REDIRECT.getHeaderName(), "true");
            }
        }

        /**
         * Called for each request to the remote node that has no Authorization header of its own.
         */
        protected abstract String getOrCreateToken();
    }
}
