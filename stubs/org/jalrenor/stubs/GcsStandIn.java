package org.jalrenor.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32C;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Google Cloud Storage ({@code https://storage.googleapis.com}): an HTTPS server on 127.0.0.1:443 that
 * keeps buckets and objects in memory and answers the calls the Google provider makes, and no others: the OAuth
 * token exchange of a service account ({@code POST /token}), the JSON API (bucket list and create, object metadata,
 * media download with ranges, delete, resumable upload, rewrite, list with prefix and page token) and the XML API
 * (signed V2/V4 {@code GET}/{@code PUT} with {@code Content-MD5} checked and {@code x-goog-hash} answered, and the
 * S3-style multipart calls with {@code x-goog-*} headers, path style and {@code <bucket>.storage.googleapis.com}).
 * Signatures are not verified, only their expiry; JSON and bearer XML calls need a token it issued.
 * <p>
 * At start it makes, in its folder, a key store with a fresh certificate for the storage names, {@code trust.p12}
 * (and {@code standin.pem}) holding that certificate, and (if missing) a {@code hosts} file pointing the names at
 * 127.0.0.1; each bucket created adds its virtual host there. A client JVM runs with {@link #clientFlags}.
 * {@link #writeCredentials} makes a service-account credentials file (a fresh key) whose {@code token_uri} is this
 * stand-in.
 * <pre>
 * java org.jalrenor.stubs.GcsStandIn &lt;folder&gt; [hosts-file]
 * </pre>
 */
public class GcsStandIn implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(GcsStandIn.class);
    public static final String HOST = "storage.googleapis.com";
    public static final String PASSWORD = "changeit";
    private static final int PORT = 443;
    private static final Set<String> STORAGE_CLASSES = Set.of("STANDARD", "NEARLINE", "COLDLINE", "ARCHIVE",
            "MULTI_REGIONAL", "REGIONAL", "DURABLE_REDUCED_AVAILABILITY");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter V4_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private final File dir;
    private final File hostsFile;
    private final Map<String, TreeMap<String, StoredObject>> buckets = new HashMap<>();
    private final Map<String, ResumableUpload> resumableUploads = new HashMap<>();
    private final Map<String, MultipartUpload> multipartUploads = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong generations = new AtomicLong(System.currentTimeMillis() * 1000);
    private HttpsServer server;
    private ExecutorService executor;

    private record StoredObject(String bucket, String name, byte[] data, String storageClass, String contentType,
            long generation, Instant created) {
    }

    private record ResumableUpload(String bucket, Map<String, Object> metadata, ByteArrayOutputStream data) {
    }

    private record MultipartUpload(String bucket, String key, String storageClass, TreeMap<Integer, byte[]> parts) {
    }

    private record Request(HttpExchange exchange, String method, String host, List<String> path,
            Map<String, String> query, byte[] body) {
        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    private static final class Failure extends RuntimeException {
        private final int status;
        private final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * @param dir       the folder of its key store, trust store and (by default) hosts file
     * @param hostsFile the hosts file to write (if missing) and to add the buckets' virtual hosts to
     */
    public GcsStandIn(File dir, File hostsFile) {
        this.dir = dir;
        this.hostsFile = hostsFile;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "gcs-standin").getAbsoluteFile();
        File hosts = args.length > 1 ? new File(args[1]).getAbsoluteFile() : new File(dir, "hosts");
        new GcsStandIn(dir, hosts).start();
        System.out.println("Google Cloud Storage stand-in on https://127.0.0.1:" + PORT + " as " + HOST);
        System.out.println("Client JVM flags: " + String.join(" ", clientFlags(dir, hosts)));
    }

    /**
     * @return the flags that send a client JVM to the stand-in of this folder
     */
    public static List<String> clientFlags(File dir, File hostsFile) {
        return List.of("-Djdk.net.hosts.file=" + hostsFile.getAbsolutePath(),
                "-Djavax.net.ssl.trustStore=" + new File(dir, "trust.p12").getAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    /**
     * @throws java.net.BindException when the port is taken
     */
    public synchronized GcsStandIn start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        makeStores();
        if (!hostsFile.exists()) {
            Files.writeString(hostsFile.toPath(), "127.0.0.1 localhost\n::1 localhost\n127.0.0.1 " + HOST + "\n");
        }
        KeyStore keyStore = KeyStore.getInstance(new File(dir, "standin.p12"), PASSWORD.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    @Override
    public synchronized void close() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Makes the key store with a fresh certificate for the storage names, and the trust store holding it (also as
     * {@code standin.pem}, for curl).
     */
    private void makeStores() throws Exception {
        dir.mkdirs();
        File keyStoreFile = new File(dir, "standin.p12");
        Files.deleteIfExists(keyStoreFile.toPath());
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:*." + HOST,
                "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance(keyStoreFile, PASSWORD.toCharArray());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin", keyStore.getCertificate("standin"));
        try (OutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        Files.writeString(new File(dir, "standin.pem").toPath(), "-----BEGIN CERTIFICATE-----\n" +
                Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(keyStore.getCertificate("standin").getEncoded()) + "\n-----END CERTIFICATE-----\n");
    }

    /**
     * Writes a service-account credentials file with a fresh key whose token URI is this stand-in.
     */
    public static void writeCredentials(File file) throws IOException {
        KeyPair keyPair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String pem = "-----BEGIN PRIVATE KEY-----\n" +
                Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(keyPair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        Map<String, String> credentials = new LinkedHashMap<>();
        credentials.put("type", "service_account");
        credentials.put("project_id", "standin-project");
        credentials.put("private_key_id", UUID.randomUUID().toString().replace("-", ""));
        credentials.put("private_key", pem);
        credentials.put("client_email", "binarystore@standin-project.iam.gserviceaccount.com");
        credentials.put("client_id", "100000000000000000001");
        credentials.put("token_uri", "https://" + HOST + "/token");
        file.getParentFile().mkdirs();
        JSON.writerWithDefaultPrettyPrinter().writeValue(file, credentials);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            Request request = parse(exchange);
            Failure failure;
            try {
                synchronized (this) {
                    route(request);
                }
                return;
            } catch (Failure f) {
                failure = f;
            } catch (RuntimeException e) {
                log.error("Google Cloud Storage stand-in could not answer {} {}", request.method, request.path, e);
                failure = new Failure(500, "InternalError", String.valueOf(e));
            }
            if (!isJsonApi(request)) {
                send(exchange, failure.status, "application/xml", ("<?xml version='1.0' encoding='UTF-8'?><Error><Code>" +
                        failure.code + "</Code><Message>" + xml(failure.getMessage()) + "</Message></Error>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(exchange, failure.status, Map.of("error", Map.of("code", failure.status, "message",
                        failure.getMessage(), "errors", List.of(Map.of("reason", failure.code,
                                "message", failure.getMessage())))));
            }
        } catch (IOException e) {
            log.warn("Google Cloud Storage stand-in lost a request: {}", e.getMessage());
        }
    }

    private Request parse(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String rawPath = exchange.getRequestURI().getRawPath();
        List<String> path = new ArrayList<>();
        for (String segment : rawPath.substring(1).split("/", -1)) {
            path.add(decodePath(segment));
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] entry = pair.split("=", 2);
                query.put(URLDecoder.decode(entry[0], StandardCharsets.UTF_8),
                        entry.length > 1 ? URLDecoder.decode(entry[1], StandardCharsets.UTF_8) : "");
            }
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new Request(exchange, exchange.getRequestMethod(), host, path, query, in.readAllBytes());
    }

    private static String decodePath(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static boolean isJsonApi(Request r) {
        return r.host.equals(HOST) && (r.path.equals(List.of("token")) ||
                String.join("/", r.path).matches("(upload/|download/)?storage/v1/.*"));
    }

    private void route(Request r) throws IOException {
        List<String> p = r.path;
        if (r.host.endsWith("." + HOST)) {
            String bucket = r.host.substring(0, r.host.length() - HOST.length() - 1);
            xmlApi(r, bucket, String.join("/", p));
            return;
        }
        if (!r.host.equals(HOST)) {
            throw new Failure(400, "InvalidHost", "Unknown host " + r.host);
        }
        if (p.equals(List.of("token")) && r.method.equals("POST")) {
            token(r);
            return;
        }
        if (isJsonApi(r)) {
            int base = p.get(0).equals("storage") ? 2 : 3;
            authorize(r);
            jsonApi(r, p.get(0), p.subList(base, p.size()));
            return;
        }
        if (p.get(0).isEmpty()) {
            throw new Failure(400, "InvalidRequest", "No bucket");
        }
        xmlApi(r, p.get(0), String.join("/", p.subList(1, p.size())));
    }

    private void token(Request r) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
            String[] entry = pair.split("=", 2);
            form.put(entry[0], entry.length > 1 ? URLDecoder.decode(entry[1], StandardCharsets.UTF_8) : "");
        }
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) ||
                form.getOrDefault("assertion", "").split("\\.").length != 3) {
            throw new Failure(400, "invalid_grant", "A JWT bearer assertion is expected");
        }
        String token = "standin-" + UUID.randomUUID();
        tokens.add(token);
        sendJson(r.exchange, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600));
    }

    private void authorize(Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            throw new Failure(401, "authError", "Invalid Credentials");
        }
    }

    // ---- JSON API: p is what follows /storage/v1 (b, {bucket}, o, {object}, ...)

    private void jsonApi(Request r, String api, List<String> p) throws IOException {
        if (api.equals("upload")) {
            resumableUpload(r, bucket(p.get(1)), p.get(1));
        } else if (p.size() == 1 && p.get(0).equals("b")) {
            if (r.method.equals("POST")) {
                createBucket(r);
            } else {
                String prefix = r.query.getOrDefault("prefix", "");
                List<Map<String, Object>> items = buckets.keySet().stream().filter(name -> name.startsWith(prefix))
                        .sorted().map(name -> Map.<String, Object>of("kind", "storage#bucket", "id", name,
                                "name", name)).toList();
                sendJson(r.exchange, 200, Map.of("kind", "storage#buckets", "items", items));
            }
        } else if (p.size() == 3 && p.get(2).equals("o")) {
            listObjects(r, p.get(1));
        } else if (p.size() == 4 && p.get(2).equals("o")) {
            StoredObject object = object(p.get(1), p.get(3));
            String generation = r.query.get("generation");
            if (generation != null && !generation.equals(String.valueOf(object.generation))) {
                throw new Failure(404, "notFound", "No such object: " + p.get(1) + "/" + p.get(3));
            }
            if (r.method.equals("DELETE")) {
                buckets.get(p.get(1)).remove(p.get(3));
                send(r.exchange, 204, null, null);
            } else if (api.equals("download") || "media".equals(r.query.get("alt"))) {
                sendMedia(r, object);
            } else {
                sendJson(r.exchange, 200, resource(object));
            }
        } else if (p.size() == 9 && p.get(4).equals("rewriteTo") && r.method.equals("POST")) {
            rewrite(r, object(p.get(1), p.get(3)), p.get(6), p.get(8));
        } else {
            throw new Failure(400, "invalid", "Not a call of the stand-in: " + r.method + " " + p);
        }
    }

    private void createBucket(Request r) throws IOException {
        String name = String.valueOf(JSON.readValue(r.body, Map.class).get("name"));
        if (!name.matches("[a-z0-9][a-z0-9._-]{1,61}[a-z0-9]")) {
            throw new Failure(400, "invalid", "Invalid bucket name: '" + name + "'");
        }
        if (buckets.putIfAbsent(name, new TreeMap<>()) != null) {
            throw new Failure(409, "conflict", "The requested bucket name is not available.");
        }
        String line = "127.0.0.1 " + name + "." + HOST;
        if (!Files.readAllLines(hostsFile.toPath()).contains(line)) {
            Files.writeString(hostsFile.toPath(), line + "\n", StandardOpenOption.APPEND);
        }
        sendJson(r.exchange, 200, Map.of("kind", "storage#bucket", "id", name, "name", name,
                "storageClass", "STANDARD"));
    }

    private void listObjects(Request r, String bucket) throws IOException {
        String prefix = r.query.getOrDefault("prefix", "");
        int max = Integer.parseInt(r.query.getOrDefault("maxResults", "1000"));
        String after = r.query.containsKey("pageToken") ?
                new String(Base64.getUrlDecoder().decode(r.query.get("pageToken")), StandardCharsets.UTF_8) : null;
        List<Map<String, Object>> items = new ArrayList<>();
        String last = null;
        for (StoredObject object : (after == null ? bucket(bucket) : bucket(bucket).tailMap(after, false)).values()) {
            if (object.name.startsWith(prefix)) {
                if (items.size() == max) {
                    break;
                }
                items.add(resource(object));
                last = object.name;
            }
        }
        Map<String, Object> page = new LinkedHashMap<>(Map.of("kind", "storage#objects", "items", items));
        if (last != null && bucket(bucket).tailMap(last, false).keySet().stream().anyMatch(n -> n.startsWith(prefix))) {
            page.put("nextPageToken", Base64.getUrlEncoder().encodeToString(last.getBytes(StandardCharsets.UTF_8)));
        }
        sendJson(r.exchange, 200, page);
    }

    private void resumableUpload(Request r, TreeMap<String, StoredObject> bucket, String bucketName)
            throws IOException {
        if (r.method.equals("POST") && "resumable".equals(r.query.get("uploadType"))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> metadata = r.body.length == 0 ? new HashMap<>() : JSON.readValue(r.body, Map.class);
            metadata.putIfAbsent("name", r.query.get("name"));
            String id = UUID.randomUUID().toString();
            resumableUploads.put(id, new ResumableUpload(bucketName, metadata, new ByteArrayOutputStream()));
            r.exchange.getResponseHeaders().set("Location", "https://" + HOST + "/upload/storage/v1/b/" +
                    bucketName + "/o?uploadType=resumable&upload_id=" + id);
            send(r.exchange, 200, null, null);
            return;
        }
        ResumableUpload upload = resumableUploads.get(r.query.get("upload_id"));
        if (!r.method.equals("PUT") || upload == null) {
            throw new Failure(404, "notFound", "No such upload: " + r.query.get("upload_id"));
        }
        // Content-Range: bytes first-last/total, bytes first-last/*, or bytes */total
        String[] range = String.valueOf(r.header("Content-Range")).replaceFirst("^bytes ", "").split("/");
        if (!range[0].equals("*")) {
            long first = Long.parseLong(range[0].split("-")[0]);
            if (first != upload.data.size()) {
                throw new Failure(400, "invalid", "Upload at " + first + " where " + upload.data.size() + " were sent");
            }
            upload.data.write(r.body);
        }
        long size = upload.data.size();
        if (range.length < 2 || range[1].equals("*") || Long.parseLong(range[1]) != size) {
            if (size > 0) {
                r.exchange.getResponseHeaders().set("Range", "bytes=0-" + (size - 1));
            }
            send(r.exchange, 308, null, null);
            return;
        }
        resumableUploads.remove(r.query.get("upload_id"));
        byte[] data = upload.data.toByteArray();
        // the md5 of the metadata, and the hashes the last request sends (x-goog-hash: crc32c=..., md5=...)
        List<String> hashes = new ArrayList<>(r.exchange.getRequestHeaders().getOrDefault("x-goog-hash", List.of()));
        if (upload.metadata.get("md5Hash") != null) {
            hashes.add("md5=" + upload.metadata.get("md5Hash"));
        }
        for (String hash : String.join(",", hashes).split(",")) {
            String[] algorithmAndValue = hash.trim().split("=", 2);
            String computed = algorithmAndValue[0].equals("md5") ? base64(md5(data)) : crc32c(data);
            if (algorithmAndValue.length == 2 && !algorithmAndValue[1].equals(computed)) {
                throw new Failure(400, "invalid", "Provided " + algorithmAndValue[0] + " hash \"" +
                        algorithmAndValue[1] + "\" doesn't match calculated hash \"" + computed + "\".");
            }
        }
        StoredObject object = store(bucketName, String.valueOf(upload.metadata.get("name")), data,
                storageClass((String) upload.metadata.get("storageClass")), (String) upload.metadata.get("contentType"));
        sendJson(r.exchange, 200, resource(object));
    }

    private void rewrite(Request r, StoredObject source, String bucket, String name) throws IOException {
        Map<?, ?> target = r.body.length == 0 ? Map.of() : JSON.readValue(r.body, Map.class);
        bucket(bucket);
        StoredObject object = store(bucket, name, source.data, storageClass((String) target.get("storageClass")),
                source.contentType);
        sendJson(r.exchange, 200, Map.of("kind", "storage#rewriteResponse", "done", true,
                "totalBytesRewritten", String.valueOf(source.data.length),
                "objectSize", String.valueOf(source.data.length), "resource", resource(object)));
    }

    private Map<String, Object> resource(StoredObject object) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "storage#object");
        json.put("id", object.bucket + "/" + object.name + "/" + object.generation);
        json.put("name", object.name);
        json.put("bucket", object.bucket);
        json.put("generation", String.valueOf(object.generation));
        json.put("metageneration", "1");
        json.put("contentType", object.contentType);
        json.put("storageClass", object.storageClass);
        json.put("size", String.valueOf(object.data.length));
        json.put("md5Hash", base64(md5(object.data)));
        json.put("crc32c", crc32c(object.data));
        json.put("etag", etag(object));
        json.put("timeCreated", object.created.toString());
        json.put("updated", object.created.toString());
        json.put("timeStorageClassUpdated", object.created.toString());
        return json;
    }

    // ---- XML API

    private void xmlApi(Request r, String bucketName, String key) throws IOException {
        signedOrAuthorized(r);
        TreeMap<String, StoredObject> bucket = buckets.get(bucketName);
        if (bucket == null) {
            throw new Failure(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        if (key.isEmpty()) {
            throw new Failure(400, "InvalidRequest", "Bucket calls are not answered by the stand-in");
        }
        String uploadId = r.query.get("uploadId");
        if (r.method.equals("POST") && r.query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            multipartUploads.put(id, new MultipartUpload(bucketName, key, storageClass(r.header("x-goog-storage-class")),
                    new TreeMap<>()));
            sendXml(r, "InitiateMultipartUploadResult", "<Bucket>" + bucketName + "</Bucket><Key>" + xml(key) +
                    "</Key><UploadId>" + id + "</UploadId>");
        } else if (uploadId != null) {
            multipart(r, bucketName, key, uploadId);
        } else if (r.method.equals("PUT") && r.header("x-goog-copy-source") != null) {
            String source = decodePath(r.header("x-goog-copy-source").replaceFirst("^/", "").split("\\?")[0]);
            String[] sourcePath = source.split("/", 2);
            StoredObject from = object(sourcePath[0], sourcePath[1]);
            String storageClass = r.header("x-goog-storage-class");
            StoredObject copy = store(bucketName, key, from.data, storageClass(storageClass), from.contentType);
            sendXml(r, "CopyObjectResult", "<LastModified>" + copy.created + "</LastModified><ETag>" + etag(copy) +
                    "</ETag>");
        } else if (r.method.equals("PUT")) {
            checkContentMd5(r);
            StoredObject object = store(bucketName, key, r.body, storageClass(r.header("x-goog-storage-class")),
                    r.header("Content-Type"));
            objectHeaders(r, object);
            send(r.exchange, 200, null, null);
        } else if (r.method.equals("DELETE")) {
            if (bucket.remove(key) == null) {
                throw new Failure(404, "NoSuchKey", "The specified key does not exist.");
            }
            send(r.exchange, 204, null, null);
        } else if (r.method.equals("GET") || r.method.equals("HEAD")) {
            StoredObject object = bucket.get(key);
            if (object == null) {
                throw new Failure(404, "NoSuchKey", "The specified key does not exist.");
            }
            if (r.method.equals("HEAD")) {
                objectHeaders(r, object);
                r.exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data.length));
                r.exchange.sendResponseHeaders(200, -1);
                return;
            }
            sendMedia(r, object);
        } else {
            throw new Failure(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private void multipart(Request r, String bucketName, String key, String uploadId) throws IOException {
        MultipartUpload upload = multipartUploads.get(uploadId);
        if (upload == null || !upload.bucket.equals(bucketName) || !upload.key.equals(key)) {
            throw new Failure(404, "NoSuchUpload", "The specified multipart upload does not exist.");
        }
        switch (r.method) {
            case "PUT" -> {
                int partNumber = Integer.parseInt(r.query.getOrDefault("partNumber", "0"));
                if (partNumber < 1 || partNumber > 10000) {
                    throw new Failure(400, "InvalidArgument", "Part number must be between 1 and 10000.");
                }
                checkContentMd5(r);
                upload.parts.put(partNumber, r.body);
                r.exchange.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(md5(r.body)) + "\"");
                send(r.exchange, 200, null, null);
            }
            case "GET" -> {
                int marker = Integer.parseInt(r.query.getOrDefault("part-number-marker", "0"));
                int max = Integer.parseInt(r.query.getOrDefault("max-parts", "1000"));
                StringBuilder parts = new StringBuilder();
                int count = 0;
                int next = marker;
                for (Map.Entry<Integer, byte[]> part : upload.parts.tailMap(marker, false)
                        .entrySet()) {
                    if (count++ == max) {
                        break;
                    }
                    next = part.getKey();
                    parts.append("<Part><PartNumber>").append(next).append("</PartNumber><ETag>\"")
                            .append(HexFormat.of().formatHex(md5(part.getValue())))
                            .append("\"</ETag><Size>").append(part.getValue().length).append("</Size></Part>");
                }
                boolean truncated = count > max;
                sendXml(r, "ListPartsResult", "<Bucket>" + bucketName + "</Bucket><Key>" + xml(key) +
                        "</Key><UploadId>" + uploadId + "</UploadId><PartNumberMarker>" + marker +
                        "</PartNumberMarker><NextPartNumberMarker>" + next + "</NextPartNumberMarker><MaxParts>" +
                        max + "</MaxParts><IsTruncated>" + truncated + "</IsTruncated>" + parts);
            }
            case "POST" -> complete(r, upload, uploadId);
            case "DELETE" -> {
                multipartUploads.remove(uploadId);
                send(r.exchange, 204, null, null);
            }
            default -> throw new Failure(405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    private void complete(Request r, MultipartUpload upload, String uploadId) throws IOException {
        NodeList parts;
        try {
            parts = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(r.body)).getElementsByTagName("Part");
        } catch (Exception e) {
            throw new Failure(400, "MalformedXML", "The XML you provided was not well-formed.");
        }
        if (parts.getLength() == 0) {
            throw new Failure(400, "MalformedXML", "No parts to complete the upload with.");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        MessageDigest etags = md5();
        int previous = 0;
        for (int i = 0; i < parts.getLength(); i++) {
            Element part = (Element) parts.item(i);
            int number = Integer.parseInt(part.getElementsByTagName("PartNumber").item(0).getTextContent().trim());
            String etag = part.getElementsByTagName("ETag").item(0).getTextContent().trim().replace("\"", "");
            byte[] bytes = upload.parts.get(number);
            if (number <= previous) {
                throw new Failure(400, "InvalidPartOrder", "The parts must be listed in ascending order.");
            }
            if (bytes == null || !etag.equals(HexFormat.of().formatHex(md5(bytes)))) {
                throw new Failure(400, "InvalidPart", "Part " + number + " was not found or its ETag does not match.");
            }
            previous = number;
            data.write(bytes);
            etags.update(md5(bytes));
        }
        multipartUploads.remove(uploadId);
        store(upload.bucket, upload.key, data.toByteArray(), upload.storageClass, null);
        sendXml(r, "CompleteMultipartUploadResult", "<Location>https://" + HOST + "/" + upload.bucket + "/" +
                xml(upload.key) + "</Location><Bucket>" + upload.bucket + "</Bucket><Key>" + xml(upload.key) +
                "</Key><ETag>\"" + HexFormat.of().formatHex(etags.digest()) + "-" + parts.getLength() + "\"</ETag>");
    }

    /**
     * A signed URL (V4 or V2) must not be expired; any other XML call needs a token the stand-in issued.
     */
    private void signedOrAuthorized(Request r) {
        Instant expiry;
        if (r.query.containsKey("X-Goog-Signature")) {
            expiry = LocalDateTime.parse(r.query.get("X-Goog-Date"), V4_DATE).toInstant(ZoneOffset.UTC)
                    .plusSeconds(Long.parseLong(r.query.get("X-Goog-Expires")));
        } else if (r.query.containsKey("Signature")) {
            expiry = Instant.ofEpochSecond(Long.parseLong(r.query.get("Expires")));
        } else {
            authorize(r);
            return;
        }
        if (Instant.now().isAfter(expiry)) {
            throw new Failure(400, "ExpiredToken", "The provided token has expired.");
        }
    }

    private void checkContentMd5(Request r) {
        String contentMd5 = r.header("Content-MD5");
        if (contentMd5 != null && !contentMd5.equals(base64(md5(r.body)))) {
            throw new Failure(400, "BadDigest", "The Content-MD5 you specified did not match what was received.");
        }
    }

    private void objectHeaders(Request r, StoredObject object) {
        var headers = r.exchange.getResponseHeaders();
        headers.set("ETag", etag(object));
        headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(object.created.atOffset(ZoneOffset.UTC)));
        headers.set("x-goog-generation", String.valueOf(object.generation));
        headers.set("x-goog-metageneration", "1");
        headers.set("x-goog-storage-class", object.storageClass);
        headers.set("x-goog-stored-content-length", String.valueOf(object.data.length));
        headers.add("x-goog-hash", "crc32c=" + crc32c(object.data));
        headers.add("x-goog-hash", "md5=" + base64(md5(object.data)));
        headers.set("Content-Type", object.contentType == null ? "application/octet-stream" : object.contentType);
    }

    /**
     * Sends the object's bytes, or the part a {@code Range: bytes=first-[last]} header asks for.
     */
    private void sendMedia(Request r, StoredObject object) throws IOException {
        objectHeaders(r, object);
        if (r.query.containsKey("response-content-type")) {
            r.exchange.getResponseHeaders().set("Content-Type", r.query.get("response-content-type"));
        }
        if (r.query.containsKey("response-content-disposition")) {
            r.exchange.getResponseHeaders().set("Content-Disposition", r.query.get("response-content-disposition"));
        }
        String range = r.header("Range");
        int length = object.data.length;
        if (range == null || !range.startsWith("bytes=")) {
            send(r.exchange, 200, null, object.data);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int first = bounds[0].isEmpty() ? Math.max(length - Integer.parseInt(bounds[1]), 0) : Integer.parseInt(bounds[0]);
        int last = bounds[0].isEmpty() || bounds[1].isEmpty() ? length - 1 : Math.min(Integer.parseInt(bounds[1]), length - 1);
        if (first >= length && length > 0 || first > last && length > 0) {
            r.exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            throw new Failure(416, "InvalidRange", "The requested range cannot be satisfied.");
        }
        r.exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        byte[] part = new byte[Math.max(last - first + 1, 0)];
        System.arraycopy(object.data, first, part, 0, part.length);
        send(r.exchange, 206, null, part);
    }

    private TreeMap<String, StoredObject> bucket(String name) {
        TreeMap<String, StoredObject> bucket = buckets.get(name);
        if (bucket == null) {
            throw new Failure(404, "notFound", "The specified bucket does not exist.");
        }
        return bucket;
    }

    private StoredObject object(String bucket, String name) {
        StoredObject object = bucket(bucket).get(name);
        if (object == null) {
            throw new Failure(404, "notFound", "No such object: " + bucket + "/" + name);
        }
        return object;
    }

    private StoredObject store(String bucket, String name, byte[] data, String storageClass, String contentType) {
        StoredObject object = new StoredObject(bucket, name, data, storageClass,
                contentType == null ? "application/octet-stream" : contentType, generations.incrementAndGet(),
                Instant.now());
        bucket(bucket).put(name, object);
        return object;
    }

    private static String storageClass(String storageClass) {
        if (storageClass == null) {
            return "STANDARD";
        }
        if (!STORAGE_CLASSES.contains(storageClass)) {
            throw new Failure(400, "InvalidStorageClass", "Invalid storage class: " + storageClass);
        }
        return storageClass;
    }

    private static String etag(StoredObject object) {
        return "\"" + HexFormat.of().formatHex(md5(object.data)) + "\"";
    }

    private static String crc32c(byte[] data) {
        CRC32C crc = new CRC32C();
        crc.update(data);
        return base64(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] data) {
        return md5().digest(data);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sendXml(Request r, String root, String content) throws IOException {
        send(r.exchange, 200, "application/xml", ("<?xml version='1.0' encoding='UTF-8'?><" + root +
                " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + content + "</" + root + ">")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0 || exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
