package org.jalrenor.client.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * An HTTP client that hands every request to the client it wraps and keeps the connection pool that client was
 * built with, so that the pool can be measured and closed with it. Unlike the clients of the HttpClient builder
 * it has usable (legacy) {@link #getParams() params}: a {@link ConnRoutePNames#DEFAULT_PROXY} set there routes the
 * requests through that proxy.
 */
@SuppressWarnings("deprecation")
public class CloseableHttpClientDecorator extends CloseableHttpClient {
    private final CloseableHttpClient delegate;
    private final PoolingHttpClientConnectionManager connectionManager;
    private final HttpParams params = new BasicHttpParams();

    public CloseableHttpClientDecorator(CloseableHttpClient delegate,
            PoolingHttpClientConnectionManager connectionManager) {
        this.delegate = delegate;
        this.connectionManager = connectionManager;
    }

    /**
     * @return the connection pool of the wrapped client
     */
    public PoolingHttpClientConnectionManager getClientConnectionManager() {
        return connectionManager;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        applyDefaultProxy(request);
        return delegate.execute(target, request, context);
    }

    /**
     * Puts the proxy of the params on a request that names none: in its request config when it has one (the
     * wrapped client then reads only that), else in its own params, which the wrapped client turns into one.
     */
    private void applyDefaultProxy(HttpRequest request) {
        HttpHost proxy = (HttpHost) params.getParameter(ConnRoutePNames.DEFAULT_PROXY);
        if (proxy == null) {
            return;
        }
        RequestConfig config = request instanceof Configurable configurable ? configurable.getConfig() : null;
        if (config == null) {
            if (request.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY) == null) {
                request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        } else if (config.getProxy() == null && request instanceof HttpRequestBase base) {
            base.setConfig(RequestConfig.copy(config).setProxy(proxy).build());
        }
    }

    @Override
    public void close() throws IOException {
        try {
            delegate.close();
        } finally {
            connectionManager.close();
        }
    }

    @Override
    public HttpParams getParams() {
        return params;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }
}
