package org.jalrenor.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.amazonaws.services.s3.model.S3Object;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for what AWS does around an S3 bucket that s3proxy (the S3 stand-in server) lacks; it listens on
 * 127.0.0.1 in front of s3proxy and takes path-style requests:
 * <ul>
 * <li>RestoreObject ({@code POST /<bucket>/<key>?restore}) of a GLACIER object: the restore is recorded and takes
 * {@code restoreMillis}; until then a HEAD of the object answers {@code x-amz-restore: ongoing-request="true"} and
 * another restore request RestoreAlreadyInProgress (409), afterwards {@code ongoing-request="false"} with the expiry
 * date of the restored copy.</li>
 * <li>A read of one part of an object whose multipart upload was completed through the front ({@code GET
 * /<bucket>/<key>?partNumber=}), which s3proxy refuses (501): the front asks s3proxy for the part sizes before it
 * hands the completion on, and answers the part itself, as a range of the object.</li>
 * <li>A CloudFront distribution of one bucket (when a key pair is given): a GET with a canned-policy signed URL
 * ({@code Expires}, {@code Signature}, {@code Key-Pair-Id}) is checked against the key pair's public key and served
 * from the bucket.</li>
 * </ul>
 * Every other request is handed on to s3proxy as it came, with the storage class of a presigned URL's query as a
 * header (s3proxy reads it only from the headers), and a copy that asks for a storage class gets it (s3proxy copies
 * without); the answer comes back as it is, except that it names no storage class for a STANDARD object, as S3 does.
 * <pre>
 * java ... org.jalrenor.stubs.S3FrontStandIn port=18082 s3proxy=http://127.0.0.1:18081 identity=... credential=...
 *     [restoreMillis=10000] [cloudFrontKeyPairId=... cloudFrontPublicKey=&lt;PEM file&gt; cloudFrontBucket=...]
 * </pre>
 */
public final class S3FrontStandIn implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(S3FrontStandIn.class);
    private static final Set<String> HOP_HEADERS = Set.of("content-length", "transfer-encoding", "connection",
            "keep-alive", "expect", "upgrade", "http2-settings");
    private static final Pattern DAYS = Pattern.compile("<Days>(\\d+)</Days>");

    private final HttpServer server;
    private final URI s3proxy;
    private final AmazonS3 s3;
    private final CloseableHttpClient httpClient = HttpClients.custom().disableContentCompression()
            .disableRedirectHandling().disableAutomaticRetries().disableCookieManagement().build();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long restoreMillis;
    private final Map<String, Restore> restores = new ConcurrentHashMap<>();
    /** The part sizes of the objects whose multipart upload was completed through the front */
    private final Map<String, List<Long>> partSizes = new ConcurrentHashMap<>();
    private String cloudFrontKeyPairId;
    private PublicKey cloudFrontPublicKey;
    private String cloudFrontBucket;

    private record Restore(long doneAtMillis, int days) {
        boolean ongoing() {
            return System.currentTimeMillis() < doneAtMillis;
        }
    }

    /**
     * Starts listening on 127.0.0.1.
     *
     * @param port          0 for a free port
     * @param s3proxyUrl    where s3proxy listens, e.g. {@code http://127.0.0.1:18081}
     * @param restoreMillis how long a restore takes
     */
    public S3FrontStandIn(int port, String s3proxyUrl, String identity, String credential, long restoreMillis)
            throws IOException {
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        this.s3proxy = URI.create(s3proxyUrl);
        this.restoreMillis = restoreMillis;
        s3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3proxyUrl, "us-east-1"))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(identity, credential)))
                .build();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        log.info("S3 front stand-in listening on 127.0.0.1:{} in front of {}", getPort(), s3proxyUrl);
    }

    /**
     * Serves CloudFront signed URLs of the bucket, signed with the private key of the given key pair.
     */
    public S3FrontStandIn withCloudFront(String keyPairId, PublicKey publicKey, String bucket) {
        this.cloudFrontKeyPairId = keyPairId;
        this.cloudFrontPublicKey = publicKey;
        this.cloudFrontBucket = bucket;
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdown();
        s3.shutdown();
        try {
            httpClient.close();
        } catch (IOException e) {
            log.debug("Could not close the HTTP client", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            Map<String, String> query = queryParams(exchange.getRequestURI().getRawQuery());
            String objectPath = exchange.getRequestURI().getPath();
            if ("POST".equals(method) && query.containsKey("restore")) {
                restore(exchange, objectPath);
            } else if ("GET".equals(method) && query.containsKey("Key-Pair-Id") && cloudFrontPublicKey != null) {
                serveCloudFront(exchange, query);
            } else {
                List<Long> parts = "POST".equals(method) && query.containsKey("uploadId") ?
                        uploadedPartSizes(objectPath, query.get("uploadId")) : null;
                // Here only a HEAD gets x-amz-restore, and only when s3proxy answers 200, while S3
                // also sends that header on a GET of the object.
                int status = forward(exchange, "HEAD".equals(method) ? restoreHeader(objectPath) : null);
                if (parts != null && status == 200) {
                    partSizes.put(objectPath, parts);
                } else if (("DELETE".equals(method) || "PUT".equals(method)) && !query.containsKey("uploadId")
                        && status / 100 == 2) {
                    restores.remove(objectPath);
                    partSizes.remove(objectPath);
                }
            }
        } catch (RuntimeException e) {
            log.warn("S3 front stand-in failed on {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), e);
            sendError(exchange, 500, "InternalError", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /**
     * This stub ignores the Tier in the restore body and any versionId, so every restore takes
     * restoreMillis and is kept per path. S3 times a restore by the requested tier and restores
     * one version of the object.
     */
    private void restore(HttpExchange exchange, String objectPath) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher days = DAYS.matcher(body);
        String[] bucketAndKey = objectPath.substring(1).split("/", 2);
        ObjectMetadata metadata;
        try {
            metadata = s3.getObjectMetadata(bucketAndKey[0], bucketAndKey[1]);
        } catch (AmazonS3Exception e) {
            sendError(exchange, e.getStatusCode(), e.getStatusCode() == 404 ? "NoSuchKey" : e.getErrorCode(),
                    "Could not read the object to restore: " + e.getMessage());
            return;
        }
        // Only GLACIER objects can be restored here. DEEP_ARCHIVE objects and objects in the
        // archive tiers of INTELLIGENT_TIERING get 403 InvalidObjectState from this stub, while S3
        // restores them.
        if (!"GLACIER".equals(metadata.getStorageClass())) {
            sendError(exchange, 403, "InvalidObjectState", "Restore is not allowed for the object's current storage "
                    + "class: " + metadata.getStorageClass());
            return;
        }
        int restoreDays = days.find() ? Integer.parseInt(days.group(1)) : 1;
        int status;
        synchronized (restores) {
            Restore previous = restores.get(objectPath);
            if (previous != null && previous.ongoing()) {
                sendError(exchange, 409, "RestoreAlreadyInProgress", "Object restore is already in progress");
                return;
            }
            status = previous == null ? 202 : 200;
            restores.put(objectPath, new Restore(
                    previous == null ? System.currentTimeMillis() + restoreMillis : previous.doneAtMillis(), restoreDays));
        }
        log.info("Restore of {} for {} days {}", objectPath, restoreDays, status == 202 ? "started" : "extended");
        exchange.sendResponseHeaders(status, -1);
    }

    private Map<String, String> restoreHeader(String objectPath) {
        Restore restore = restores.get(objectPath);
        if (restore == null) {
            return null;
        }
        if (restore.ongoing()) {
            return Map.of("x-amz-restore", "ongoing-request=\"true\"");
        }
        // The expiry is counted from the time of each HEAD, so it moves forward and the restored
        // copy never lapses here. S3 fixes the expiry date when the restore completes or is
        // extended, and removes the copy after that date.
        String expiry = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.now(ZoneOffset.UTC).plusDays(restore.days()));
        return Map.of("x-amz-restore", "ongoing-request=\"false\", expiry-date=\"" + expiry + "\"");
    }

    /**
     * @return the status s3proxy answered
     */
    private int forward(HttpExchange exchange, Map<String, String> extraHeaders) throws IOException {
        String method = exchange.getRequestMethod();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String uri = exchange.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery);
        Headers headers = exchange.getRequestHeaders();
        long length = headers.containsKey("Content-Length") ? Long.parseLong(headers.getFirst("Content-Length")) : -1;
        boolean hasBody = length > 0 || headers.containsKey("Transfer-Encoding");
        HttpRequest request;
        if (hasBody) {
            BasicHttpEntityEnclosingRequest withBody = new BasicHttpEntityEnclosingRequest(method, uri);
            withBody.setEntity(new InputStreamEntity(exchange.getRequestBody(), length));
            request = withBody;
        } else {
            request = new BasicHttpRequest(method, uri);
        }
        headers.forEach((name, values) -> {
            if (!HOP_HEADERS.contains(name.toLowerCase())) {
                values.forEach(value -> request.addHeader(name, value));
            }
        });
        if (length == 0) {
            request.addHeader("Content-Length", "0");
        }
        Map<String, String> query = queryParams(rawQuery);
        String storageClass = query.get("x-amz-storage-class");
        if (storageClass != null && !headers.containsKey("x-amz-storage-class")) {
            // S3 takes the x-amz- headers of a presigned URL from its query, s3proxy only from the headers
            request.addHeader("x-amz-storage-class", storageClass);
        }
        HttpHost target = new HttpHost(s3proxy.getHost(), s3proxy.getPort(), s3proxy.getScheme());
        try (CloseableHttpResponse response = httpClient.execute(target, request)) {
            String partNumber = query.get("partNumber");
            String objectPath = exchange.getRequestURI().getPath();
            // This stub reads a part only on GET and only for an upload completed through this
            // front, whose part sizes are held in memory and are gone once the process ends. S3
            // also reads a part with HEAD, and of any multipart object.
            if (response.getStatusLine().getStatusCode() == 501 && "GET".equals(method) && partNumber != null
                    && partSizes.containsKey(objectPath)) {
                // s3proxy took the request (signature, object) and reads no part of a multipart object
                EntityUtils.consume(response.getEntity());
                return sendPart(exchange, objectPath, Integer.parseInt(partNumber));
            }
            String copyStorageClass = headers.getFirst("x-amz-storage-class");
            if (headers.containsKey("x-amz-copy-source") && copyStorageClass != null
                    && response.getStatusLine().getStatusCode() == 200 && !query.containsKey("uploadId")) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
                setStorageClass(exchange.getRequestURI().getPath(), copyStorageClass);
            }
            return sendBack(exchange, response, extraHeaders);
        }
    }

    /**
     * @return the sizes of the parts of the multipart upload, in the order of their numbers
     */
    private List<Long> uploadedPartSizes(String objectPath, String uploadId) {
        String[] bucketAndKey = objectPath.substring(1).split("/", 2);
        try {
            return s3.listParts(new ListPartsRequest(bucketAndKey[0], bucketAndKey[1], uploadId)).getParts().stream()
                    .sorted(Comparator.comparingInt(PartSummary::getPartNumber)).map(PartSummary::getSize).toList();
        } catch (AmazonS3Exception e) {
            log.debug("No parts of upload {} of {}", uploadId, objectPath, e);
            return null;
        }
    }

    /**
     * Answers the part as S3 does: its range of the object, with the object's number of parts.
     */
    private int sendPart(HttpExchange exchange, String objectPath, int partNumber) throws IOException {
        List<Long> sizes = partSizes.get(objectPath);
        if (partNumber < 1 || partNumber > sizes.size()) {
            sendError(exchange, 416, "InvalidPartNumber", "The requested partnumber is not satisfiable");
            return 416;
        }
        long start = sizes.subList(0, partNumber - 1).stream().mapToLong(Long::longValue).sum();
        long end = start + sizes.get(partNumber - 1) - 1;
        String[] bucketAndKey = objectPath.substring(1).split("/", 2);
        try (S3Object object = s3.getObject(new GetObjectRequest(bucketAndKey[0], bucketAndKey[1])
                .withRange(start, end))) {
            ObjectMetadata metadata = object.getObjectMetadata();
            Headers out = exchange.getResponseHeaders();
            out.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    metadata.getLastModified().toInstant().atZone(ZoneOffset.UTC)));
            out.set("Content-Range", "bytes " + start + "-" + end + "/" + metadata.getInstanceLength());
            out.set("x-amz-mp-parts-count", String.valueOf(sizes.size()));
            sendObject(exchange, object, 206, end - start + 1);
        }
        return 206;
    }

    /**
     * Sends the content of the object, with its type, disposition and ETag beside the headers already set.
     */
    private static void sendObject(HttpExchange exchange, S3Object object, int status, long length)
            throws IOException {
        ObjectMetadata metadata = object.getObjectMetadata();
        Headers out = exchange.getResponseHeaders();
        if (metadata.getContentType() != null) {
            out.set("Content-Type", metadata.getContentType());
        }
        if (metadata.getContentDisposition() != null) {
            out.set("Content-Disposition", metadata.getContentDisposition());
        }
        out.set("ETag", "\"" + metadata.getETag() + "\"");
        exchange.sendResponseHeaders(status, length);
        try (InputStream in = object.getObjectContent(); OutputStream body = exchange.getResponseBody()) {
            in.transferTo(body);
        }
    }

    /**
     * s3proxy copies an object without the storage class the copy asks for: puts the copy again with it.
     */
    private void setStorageClass(String objectPath, String storageClass) throws IOException {
        // The copy is put a second time carrying only its content type and user metadata, so
        // headers such as Content-Disposition, Content-Encoding or Cache-Control are dropped and
        // the object gets a new Last-Modified. S3 sets the storage class within the copy itself
        // and keeps the copied metadata.
        String[] bucketAndKey = objectPath.substring(1).split("/", 2);
        Path copy = Files.createTempFile("s3-front-copy", ".bin");
        try {
            ObjectMetadata metadata;
            try (S3Object object = s3.getObject(bucketAndKey[0], bucketAndKey[1])) {
                metadata = object.getObjectMetadata();
                Files.copy(object.getObjectContent(), copy, StandardCopyOption.REPLACE_EXISTING);
            }
            ObjectMetadata withClass = new ObjectMetadata();
            withClass.setContentType(metadata.getContentType());
            withClass.setUserMetadata(metadata.getUserMetadata());
            s3.putObject(new PutObjectRequest(bucketAndKey[0], bucketAndKey[1], copy.toFile())
                    .withMetadata(withClass).withStorageClass(storageClass));
        } finally {
            Files.deleteIfExists(copy);
        }
    }

    private static int sendBack(HttpExchange exchange, HttpResponse response, Map<String, String> extraHeaders)
            throws IOException {
        int status = response.getStatusLine().getStatusCode();
        Headers out = exchange.getResponseHeaders();
        for (Header header : response.getAllHeaders()) {
            // S3 names no storage class for STANDARD objects
            boolean standardClass = header.getName().equalsIgnoreCase("x-amz-storage-class") &&
                    "STANDARD".equals(header.getValue());
            if (!HOP_HEADERS.contains(header.getName().toLowerCase()) && !standardClass) {
                out.add(header.getName(), header.getValue());
            }
        }
        if (extraHeaders != null && status == 200) {
            extraHeaders.forEach(out::set);
        }
        HttpEntity entity = response.getEntity();
        if ("HEAD".equals(exchange.getRequestMethod())) {
            Header contentLength = response.getFirstHeader("Content-Length");
            if (contentLength != null) {
                out.set("Content-Length", contentLength.getValue());
            }
            exchange.sendResponseHeaders(status, -1);
        } else if (entity == null || status == 204 || status == 304) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, entity.getContentLength() > 0 ? entity.getContentLength() :
                    entity.getContentLength() == 0 ? -1 : 0);
            try (InputStream in = entity.getContent(); OutputStream body = exchange.getResponseBody()) {
                in.transferTo(body);
            }
        }
        return status;
    }

    private void serveCloudFront(HttpExchange exchange, Map<String, String> query) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        int signatureStart = rawQuery.startsWith("Expires=") ? 0 : rawQuery.lastIndexOf("&Expires=");
        String resourceQuery = signatureStart <= 0 ? "" : "?" + rawQuery.substring(0, signatureStart);
        String resource = "http://" + exchange.getRequestHeaders().getFirst("Host") +
                exchange.getRequestURI().getRawPath() + resourceQuery;
        long expires = Long.parseLong(query.getOrDefault("Expires", "0"));
        if (!cloudFrontKeyPairId.equals(query.get("Key-Pair-Id")) || expires * 1000 < System.currentTimeMillis()
                || !validCannedPolicySignature(resource, expires, query.get("Signature"))) {
            sendError(exchange, 403, "AccessDenied", "Access denied");
            return;
        }
        GetObjectRequest get = new GetObjectRequest(cloudFrontBucket, exchange.getRequestURI().getPath().substring(1));
        ResponseHeaderOverrides overrides = new ResponseHeaderOverrides();
        overrides.setContentType(query.get("response-content-type"));
        overrides.setContentDisposition(query.get("response-content-disposition"));
        get.setResponseHeaders(overrides);
        try (S3Object object = s3.getObject(get)) {
            long length = object.getObjectMetadata().getContentLength();
            sendObject(exchange, object, 200, length > 0 ? length : -1);
        } catch (AmazonS3Exception e) {
            sendError(exchange, e.getStatusCode(), e.getErrorCode(), e.getErrorMessage());
        }
    }

    private boolean validCannedPolicySignature(String resource, long expires, String urlSafeSignature) {
        if (urlSafeSignature == null) {
            return false;
        }
        String policy = "{\"Statement\":[{\"Resource\":\"" + resource +
                "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(cloudFrontPublicKey);
            verifier.update(policy.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(
                    urlSafeSignature.replace('-', '+').replace('_', '=').replace('~', '/')));
        } catch (Exception e) {
            log.debug("Invalid CloudFront signature of {}", resource, e);
            return false;
        }
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" +
                message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                String[] nameAndValue = param.split("=", 2);
                params.put(decode(nameAndValue[0]), nameAndValue.length > 1 ? decode(nameAndValue[1]) : "");
            }
        }
        return params;
    }

    private static String decode(String value) {
        return java.net.URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * @param pem an X.509 public key in PEM ({@code -----BEGIN PUBLIC KEY-----})
     */
    public static PublicKey readPublicKey(String pem) throws Exception {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            String[] option = arg.split("=", 2);
            options.put(option[0], option.length > 1 ? option[1] : "");
        }
        for (String required : List.of("port", "s3proxy", "identity", "credential")) {
            if (!options.containsKey(required)) {
                System.err.println("usage: port=<port> s3proxy=<url> identity=<id> credential=<secret> "
                        + "[restoreMillis=<ms>] [cloudFrontKeyPairId=<id> cloudFrontPublicKey=<PEM file> "
                        + "cloudFrontBucket=<bucket>]");
                System.exit(2);
            }
        }
        S3FrontStandIn standIn = new S3FrontStandIn(Integer.parseInt(options.get("port")), options.get("s3proxy"),
                options.get("identity"), options.get("credential"),
                Long.parseLong(options.getOrDefault("restoreMillis", "10000")));
        if (options.containsKey("cloudFrontKeyPairId")) {
            standIn.withCloudFront(options.get("cloudFrontKeyPairId"),
                    readPublicKey(Files.readString(Path.of(options.get("cloudFrontPublicKey")))),
                    options.get("cloudFrontBucket"));
        }
        System.out.println("S3 front stand-in listening on 127.0.0.1:" + standIn.getPort());
    }
}
