package org.jalrenor.storage.binstore.client;

import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of the binary store of another node (a cluster node or a federation member) at {@code remoteUrl}. It
 * goes inactive when the node fails and active again when the node answers.
 */
@BinaryProviderClassInfo(nativeName = "remote")
public class RemoteBinaryProvider extends BinaryProviderBase implements StateAwareBinaryProvider,
        BinaryProviderFileCollectionSupport {
    private static final Logger log = LoggerFactory.getLogger(RemoteBinaryProvider.class);

    public static final String SHA1_HEADER = "X-Checksum-Sha1";
    public static final String MD5_HEADER = "X-Checksum-Md5";
    public static final String LENGTH_HEADER = "X-Binary-Length";
    private static final String REMOTE_BINARY_PROVIDER_USE_CASE = "$remote-binary-provider$";

    /**
     * Whether the remote node may answer a read with a redirect (e.g. to a signed URL of its cloud storage).
     */
    protected boolean remoteMemberRedirect;
    private final AtomicLong lastCheck = new AtomicLong();
    private volatile boolean active = true;
    private volatile boolean destroyed;
    private String remoteUrl;
    private URI remoteUri;
    private long checkPeriod;
    private HttpRequestInterceptor authInterceptor;

    @Override
    public void initialize() {
        super.initialize();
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
        if (remoteUri.getHost() == null) {
            throw new IllegalArgumentException("Param 'remoteUrl' of binary provider '" + getId() +
                    "' has no host: '" + url + "'");
        }
        remoteUrl = url;
        checkPeriod = getLongParam("checkPeriod");
        remoteMemberRedirect = Boolean.parseBoolean(StringUtils.trim(getProperty("remoteMemberRedirect")));
        authInterceptor = initAuthInterceptor();
        log.debug("Remote binary provider '{}' initialized for {}", getId(), remoteUrl);
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    /**
     * @return the interceptor that authenticates each request to the remote node; by default with the host's token
     * for the remote node's base URL
     */
    protected HttpRequestInterceptor initAuthInterceptor() {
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
        throw unsupported("exists");
    }

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        throw unsupported("getStream");
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) {
        throw unsupported("addStream");
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        throw unsupported("delete");
    }

    @Override
    public StorageInfo getStorageInfo() {
        throw unsupported("getStorageInfo");
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        return ping();
    }

    @Override
    public void collectFiles(String subDir, Map<String, String> requestHeaders, ObjectOutputStream out) {
        throw unsupported("collectFiles");
    }

    /**
     * @return whether the remote node answers
     */
    protected boolean ping() {
        throw unsupported("ping");
    }

    /**
     * Switches the provider off after a failure of the remote node, and tells the host when it was on.
     */
    protected void markInactive(Exception e) {
        lastCheck.set(System.currentTimeMillis());
        boolean wasActive = active;
        active = false;
        log.error("Remote binary provider '{}' of {} deactivated due to: {}", getId(), remoteUrl, e.getMessage());
        log.debug("", e);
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
        if (!active && now - last > checkPeriod && lastCheck.compareAndSet(last, now)) {
            try {
                if (ping()) {
                    active = true;
                    log.info("Remote binary provider '{}' of {} activated", getId(), remoteUrl);
                }
            } catch (RuntimeException e) {
                log.debug("Remote binary provider '{}' of {} is still not accessible", getId(), remoteUrl, e);
            }
        }
        return active;
    }

    @Override
    public boolean isReadActive() {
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
        destroyed = true;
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

    private UnsupportedOperationException unsupported(String operation) {
        return new UnsupportedOperationException("The " + operation + " of remote binary provider '" + getId() +
                "' comes with remote nodes");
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
            if (!isRemoteNode(HttpClientContext.adapt(context).getTargetHost())) {
                return;
            }
            if (!request.containsHeader(HttpHeaders.AUTHORIZATION)) {
                String token = getOrCreateToken();
                if (StringUtils.isNotBlank(token)) {
                    request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
                }
            }
            if (remoteMemberRedirect) {
                request.setHeader(BinaryElementHeaders.ACCEPT_INTERNAL_REDIRECT.getHeaderName(), "true");
            }
        }

        protected abstract String getOrCreateToken();
    }
}
