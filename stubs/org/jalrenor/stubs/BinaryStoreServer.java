package org.jalrenor.stubs;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.ClientStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.collector.BinaryProviderFileListCollector;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hosting server's endpoint that serves its chain to the other nodes (cluster nodes, federation
 * members), over the protocol of {@link RemoteBinaryProvider}, on 127.0.0.1. A request must carry a bearer token
 * that the host's {@link StandInTokenIssuer} accepts for this node's base URL; it reaches the chain with
 * {@code LOCAL_ONLY} set, since it comes from another node.
 */
public class BinaryStoreServer implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(BinaryStoreServer.class);
    private static final String PREFIX = "/binarystore/";
    private static final String BINARIES = "binaries";

    private final BinaryProviderBase chain;
    private final StandInTokenIssuer tokenIssuer;
    private final HttpServer server;
    private final ExecutorService handlers;
    private final ExecutorService listers;

    /**
     * Starts serving the chain on the port (a free one when 0).
     */
    public BinaryStoreServer(BinaryProviderBase chain, StandInTokenIssuer tokenIssuer, int port) throws IOException {
        this.chain = chain;
        this.tokenIssuer = tokenIssuer;
        // small answers go at once (read by the JDK server when it starts its first server)
        if (System.getProperty("sun.net.httpserver.nodelay") == null) {
            System.setProperty("sun.net.httpserver.nodelay", "true");
        }
        handlers = StandInExecutorFactory.INSTANCE.newFixedThreadPool(16, "binary-store-server-%s", true);
        listers = StandInExecutorFactory.INSTANCE.newFixedThreadPool(4, "binary-store-server-list-%s", true);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.setExecutor(handlers);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        handlers.shutdownNow();
        listers.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = StringUtils.defaultString(exchange.getRequestHeaders().getFirst("Authorization"));
            String token = StringUtils.removeStart(authorization, "Bearer ").trim();
            if (!tokenIssuer.accepts(token, "http://" + exchange.getRequestHeaders().getFirst("Host"))) {
                send(exchange, 401, "The bearer token is missing or not accepted by this node");
                return;
            }
            serve(exchange, exchange.getRequestURI().getPath().substring(PREFIX.length()),
                    binaryHeaders(exchange.getRequestHeaders()));
        } catch (BinaryNotFoundException e) {
            send(exchange, 404, e.getMessage());
        } catch (Exception e) {
            log.debug("Serving {} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange, String path, Map<String, String> headers) throws Exception {
        String method = exchange.getRequestMethod();
        if (path.equals("ping") && method.equals("GET")) {
            boolean accessible = chain.isAccessible(headers);
            send(exchange, accessible ? 200 : 503, String.valueOf(accessible));
        } else if (path.equals("storage") && method.equals("GET")) {
            send(exchange, 200, JsonUtils.getInstance().valueToString(chain.getStorageInfo()));
        } else if (path.equals("list") && method.equals("GET")) {
            list(exchange, subDir(exchange.getRequestURI().getRawQuery()), headers);
        } else if ((path.equals(BINARIES) || path.startsWith(BINARIES + "/")) && method.equals("PUT")) {
            add(exchange, headers);
        } else if (path.startsWith(BINARIES + "/")) {
            BinaryElementRequestImpl request = new BinaryElementRequestImpl(
                    path.substring(BINARIES.length() + 1), headers);
            switch (method) {
                case "HEAD" -> exchange.sendResponseHeaders(chain.exists(request).exists() ? 200 : 404, -1);
                case "GET" -> {
                    try (InputStream in = chain.getStream(request)) {
                        exchange.sendResponseHeaders(200, 0);
                        try (OutputStream out = exchange.getResponseBody()) {
                            in.transferTo(out);
                        }
                    }
                }
                case "DELETE" -> send(exchange, 200, String.valueOf(chain.delete(request)));
                default -> send(exchange, 405, "Method " + method + " is not served");
            }
        } else {
            send(exchange, 404, "Nothing is served at " + PREFIX + path);
        }
    }

    /**
     * Adds the binary of the request body, checks it against the sha1 the sender gave, and answers with the
     * checksums of the stored binary.
     */
    private void add(HttpExchange exchange, Map<String, String> headers) throws Exception {
        Headers requestHeaders = exchange.getRequestHeaders();
        if (requestHeaders.containsKey(RemoteBinaryProvider.LENGTH_HEADER)) {
            headers.put(FilePersistenceHelper.CONTENT_LENGTH,
                    requestHeaders.getFirst(RemoteBinaryProvider.LENGTH_HEADER));
        }
        BinaryElement added;
        try (PostProcessChecksumBinaryStream in = new PostProcessChecksumBinaryStream(
                new ClientStream(exchange.getRequestBody()), headers)) {
            added = chain.addStream(in);
        }
        String sentSha1 = requestHeaders.getFirst(RemoteBinaryProvider.SHA1_HEADER);
        if (sentSha1 != null && !sentSha1.equals(added.getSha1())) {
            send(exchange, 409, "Checksum mismatch: sent sha1 " + sentSha1 + ", received " + added.getSha1());
            return;
        }
        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set(RemoteBinaryProvider.SHA1_HEADER, added.getSha1());
        responseHeaders.set(RemoteBinaryProvider.SHA2_HEADER, added.getSha2());
        responseHeaders.set(RemoteBinaryProvider.MD5_HEADER, added.getMd5());
        responseHeaders.set(RemoteBinaryProvider.LENGTH_HEADER, String.valueOf(added.getLength()));
        send(exchange, 201, added.getSha1());
    }

    /**
     * Writes the binaries the chain lists as an object stream of {@code BinaryElement}s.
     */
    private void list(HttpExchange exchange, String subDir, Map<String, String> headers) throws Exception {
        try (PipedInputStream pipeIn = new PipedInputStream();
             PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
             ObjectInputStream elements = BinaryProviderFileListCollector.getFileListStream(chain, subDir, headers,
                     pipeIn, pipeOut, () -> listers)) {
            exchange.sendResponseHeaders(200, 0);
            try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
                while (true) {
                    out.writeObject(elements.readObject());
                    out.reset();
                }
            } catch (EOFException e) {
                // the last one was listed
            }
        }
    }

    private static String subDir(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        for (String parameter : rawQuery.split("&")) {
            if (parameter.startsWith("subDir=")) {
                return URLDecoder.decode(parameter.substring("subDir=".length()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * @return the {@link BinaryElementHeaders} of the request, with {@code LOCAL_ONLY} set
     */
    private static Map<String, String> binaryHeaders(Headers requestHeaders) {
        Map<String, String> headers = new HashMap<>();
        for (BinaryElementHeaders header : BinaryElementHeaders.values()) {
            String value = requestHeaders.getFirst(header.getHeaderName());
            if (value != null) {
                headers.put(header.getHeaderName(), value);
            }
        }
        headers.put(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), "true");
        return headers;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        // the sender writes the whole body before it reads the answer: read what the chain did not
        try {
            exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            log.trace("The request body was read and closed", e);
        }
        byte[] bytes = exchange.getRequestMethod().equals("HEAD") ? new byte[0] :
                body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
