/*
 * Builds the provider chain of a properties file and runs command words against it in order. Each
 * command takes the argument count that ARGS gives it, then any NAME=value words as request
 * headers, and prints one line of result. An unknown command or too few arguments stop the run at
 * once. A command that throws is printed and the run goes on, but main then exits with 1. Only
 * sleep reaches the default branch of runCommand. After a successful run that started a server,
 * main parks the thread until the process is stopped, and a shutdown hook destroys the services.
 */
package org.jalrenor.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.binstore.config.StorageTenantProperties;
import org.jalrenor.storage.binstore.ifc.ArtificialInputStream;
import org.jalrenor.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jalrenor.storage.binstore.ifc.ClientStream;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderOptimizationSupport;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.storage.binstore.providers.base.FederatedTaskHandler;
import org.jalrenor.storage.binstore.providers.base.SignedUrlSupplier;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.common.FederationTaskModel;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadInternal;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;

/**
 * The example host: builds the chain of a storage config and runs commands against it, in order.
 * <pre>
 * config.properties command [args] [HEADER=value ...] ...
 *   add &lt;file&gt;, get &lt;sha1&gt; &lt;out-file&gt;, exists &lt;sha1&gt;, delete &lt;sha1&gt;, info, ping, sleep &lt;ms&gt;
 *   optimize
 *   serve &lt;port&gt; (serves the chain to the other nodes until stopped), cluster &lt;nodes&gt; (as host.cluster.nodes)
 *   members &lt;members&gt; (as host.federation.members), artificial &lt;sha1&gt;,
 *   federation-task &lt;taskId&gt; &lt;sha1&gt;
 *   signed-url &lt;sha1&gt;, mpu-initiate &lt;repoKey&gt; &lt;partSizeMB&gt;,
 *   mpu-part-urls &lt;uploadId&gt; &lt;path&gt; &lt;fromPart&gt; &lt;toPart&gt;, mpu-complete &lt;uploadId&gt; &lt;path&gt; &lt;sha1&gt;,
 *   mpu-abort &lt;uploadId&gt; &lt;path&gt;, mpu-status &lt;uploadId&gt;
 * </pre>
 * HEADER is a {@link BinaryElementHeaders} name, e.g. REPOSITORY_KEY=libs. The host's data folder is
 * {@code host.dataDir} of the config (default: {@code data} beside the config file).
 */
public class BinaryStoreExample {
    private static final Map<String, Integer> ARGS = Map.ofEntries(Map.entry("add", 1), Map.entry("get", 2),
            Map.entry("exists", 1), Map.entry("delete", 1), Map.entry("info", 0), Map.entry("ping", 0),
            Map.entry("sleep", 1), Map.entry("optimize", 0),
            Map.entry("signed-url", 1), Map.entry("mpu-initiate", 2), Map.entry("mpu-part-urls", 4),
            Map.entry("mpu-complete", 3), Map.entry("mpu-abort", 2), Map.entry("mpu-status", 1),
            Map.entry("serve", 1), Map.entry("cluster", 1),
            Map.entry("members", 1), Map.entry("artificial", 1), Map.entry("federation-task", 2));

    private final StandInBinaryStoreContext context;
    private final BinaryProviderBase chain;
    private final BinaryProviderServices services;
    private final StandInConfigService configService;
    private BinaryStoreServer server;

    public BinaryStoreExample(Properties config, File dataDir) {
        configService = new StandInConfigService(config, dataDir);
        context = new StandInBinaryStoreContext(configService);
        BinaryProviderConfig providerConfig = new BinaryProviderConfig(config, dataDir);
        services = new BinaryProviderServices(context, providerConfig);
        chain = BinaryProviderFactory.buildProvider(providerConfig.getProviderMetaData(), services,
                StorageMetricRegistry::new, new StorageTenantProperties(null));
        context.setOptimizer(this::optimize);
        services.contextCreated();
        services.clusterChanged(configService.getOtherClusterNodes());
        services.mirrorsChanged(configService.getFederatedMembers(), List.of());
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: <config.properties> <command> [args] [HEADER=value ...] ...");
            System.exit(2);
        }
        File configFile = new File(args[0]).getAbsoluteFile();
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            config.load(in);
        }
        File dataDir = new File(config.getProperty("host.dataDir", new File(configFile.getParentFile(), "data").getPath()));
        BinaryStoreExample example;
        try {
            example = new BinaryStoreExample(config, dataDir);
        } catch (RuntimeException e) {
            System.out.println("Could not start the binary store: " + e.getMessage());
            System.exit(1);
            return;
        }
        boolean ok = example.run(List.of(args).subList(1, args.length));
        if (ok && example.server != null) {
            Runtime.getRuntime().addShutdownHook(new Thread(example.services::contextDestroyed));
            example.serveUntilStopped();
        }
        example.services.contextDestroyed();
        System.exit(ok ? 0 : 1);
    }

    /**
     * Keeps the process running while the server serves the chain, until the process is stopped.
     */
    private void serveUntilStopped() {
        while (true) {
            LockSupport.park();
        }
    }

    /**
     * @return whether every command succeeded
     */
    public boolean run(List<String> words) {
        boolean ok = true;
        int i = 0;
        while (i < words.size()) {
            String command = words.get(i++);
            Integer argCount = ARGS.get(command);
            if (argCount == null || i + argCount > words.size()) {
                System.out.println("unknown command or missing arguments: " + command);
                return false;
            }
            List<String> args = words.subList(i, i + argCount);
            i += argCount;
            Map<String, String> headers = new HashMap<>();
            while (i < words.size() && words.get(i).matches("[A-Z_]+=.*")) {
                String[] header = words.get(i++).split("=", 2);
                headers.put(BinaryElementHeaders.valueOf(header[0]).getHeaderName(), header[1]);
            }
            try {
                System.out.println(runCommand(command, args, headers));
            } catch (Exception e) {
                System.out.println(command + " failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                ok = false;
            }
        }
        return ok;
    }

    /**
     * @return the providers of the chain of the given type, the top first, each before its subs and its next
     */
    private <T> List<T> findInChain(Class<T> type) {
        List<T> found = new ArrayList<>();
        Deque<BinaryProviderBase> toVisit = new ArrayDeque<>(List.of(chain));
        while (!toVisit.isEmpty()) {
            BinaryProviderBase provider = toVisit.pop();
            if (type.isInstance(provider)) {
                found.add(type.cast(provider));
            }
            if (provider.next() != null) {
                toVisit.push(provider.next());
            }
            provider.getSubBinaryProviders().reversed().forEach(toVisit::push);
        }
        return found;
    }

    private MultipartUploadInternal multipartUpload() {
        return findInChain(MultipartUploadInternal.class).stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("No provider of the chain does multipart uploads"));
    }

    /**
     * The host's optimization: optimizes each provider of the chain that supports it.
     *
     * @return the number of providers optimized
     */
    private int optimize() {
        List<BinaryProviderOptimizationSupport> providers = findInChain(BinaryProviderOptimizationSupport.class);
        providers.forEach(BinaryProviderOptimizationSupport::optimize);
        return providers.size();
    }

    /**
     * @return the headers that the providers added to their answer (e.g. an archive's restore state), or nothing
     */
    private static String responseHeaders(Map<String, String> headers) {
        return headers.isEmpty() ? "" : " " + new TreeMap<>(headers);
    }

    private String runCommand(String command, List<String> args, Map<String, String> headers) throws Exception {
        return switch (command) {
            case "add" -> {
                File file = new File(args.get(0));
                headers.put(FilePersistenceHelper.CONTENT_LENGTH, String.valueOf(file.length()));
                BinaryElement added;
                try (PostProcessChecksumBinaryStream in = new PostProcessChecksumBinaryStream(
                        new ClientStream(new FileInputStream(file)), headers)) {
                    added = chain.addStream(in);
                }
                context.recordBinary(added.getSha1(), true);
                yield "added sha1=" + added.getSha1() + " sha2=" + added.getSha2() + " md5=" + added.getMd5() +
                        " length=" + added.getLength();
            }
            case "get" -> {
                long length;
                BinaryElementRequestImpl request = new BinaryElementRequestImpl(args.get(0), headers);
                try (InputStream in = chain.getStream(request);
                     OutputStream out = new FileOutputStream(args.get(1))) {
                    length = IOUtils.copyLarge(in, out);
                }
                yield "got " + args.get(0) + ": " + length + " bytes to " + args.get(1) +
                        responseHeaders(request.response().getHeaders());
            }
            case "exists" -> {
                BinaryElement response = chain.exists(new BinaryElementRequestImpl(args.get(0), headers));
                yield "exists " + args.get(0) + ": " + response.exists() + responseHeaders(response.getHeaders());
            }
            case "delete" -> {
                context.recordBinary(args.get(0), false);
                boolean deleted = chain.delete(new BinaryElementRequestImpl(args.get(0), headers));
                yield "deleted " + args.get(0) + ": " + deleted;
            }
            case "optimize" -> "optimize: " + optimize() + " providers optimized";
            case "info" -> "info: " + chain.getStorageInfo();
            case "ping" -> "ping: " + chain.isAccessible(headers);
            case "serve" -> {
                server = new BinaryStoreServer(chain, context.getTokenIssuer(), Integer.parseInt(args.get(0)));
                yield "serving the chain on " + server.getUrl() + " until stopped";
            }
            case "cluster" -> {
                configService.setClusterNodes(args.get(0));
                List<ClusterNode> others = configService.getOtherClusterNodes();
                services.clusterChanged(others);
                yield "cluster: " + configService.getClusterNodes().size() + " nodes, clusterChanged with " +
                        others.stream().map(ClusterNode::getNodeId).toList();
            }
            case "members" -> {
                List<BinaryStoreFederatedMember> before = configService.getFederatedMembers();
                configService.setFederatedMembers(args.get(0));
                List<BinaryStoreFederatedMember> after = configService.getFederatedMembers();
                List<BinaryStoreFederatedMember> added = after.stream().filter(m -> !before.contains(m)).toList();
                List<BinaryStoreFederatedMember> removed = before.stream().filter(m -> !after.contains(m)).toList();
                services.mirrorsChanged(added, removed);
                yield "members: " + after.size() + " members, mirrorsChanged adding " + added + " removing " + removed;
            }
            case "artificial" -> {
                // a binary that a member holds (EVENT_SOURCE) for the repository (REPOSITORY_KEY), without content
                BinaryElement added = chain.addStream(new ArtificialInputStream(args.get(0), null, null, -1, headers));
                context.recordBinary(added.getSha1(), true);
                yield "artificial " + args.get(0) + ": added for " +
                        headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()) + " held by " +
                        headers.get(BinaryElementHeaders.EVENT_SOURCE.getHeaderName());
            }
            case "federation-task" -> {
                // the federation service hands a task (REPOSITORY_KEY, INTERNAL_ORIGIN_URL) to this node
                FederatedTaskHandler handler = findInChain(FederatedTaskHandler.class).stream().findFirst().orElseThrow(
                        () -> new IllegalStateException("No provider of the chain handles federation tasks"));
                StandInFederationClient service = (StandInFederationClient) configService.getFederationClient();
                FederationTaskModel task = new FederationTaskModel(args.get(0), args.get(1),
                        headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()),
                        headers.get(BinaryElementHeaders.INTERNAL_ORIGIN_URL.getHeaderName()));
                if (service == null) {
                    handler.handleTask(task);
                    yield "federation-task " + args.get(0) + ": handed in, no federation service to record its status";
                }
                service.handOut(task);
                handler.handleTask(task);
                yield "federation-task " + args.get(0) + ": " + service.awaitEnd(args.get(0), 60_000);
            }
            case "signed-url" -> {
                SignedUrl signedUrl = null;
                for (SignedUrlSupplier supplier : findInChain(SignedUrlSupplier.class)) {
                    signedUrl = supplier.getSignedUrl(new BinaryElementRequestImpl(args.get(0), headers));
                    if (signedUrl != null) {
                        break;
                    }
                }
                yield "signed-url " + args.get(0) + ": " +
                        (signedUrl == null ? "none" : signedUrl.redirectType() + " " + signedUrl.url());
            }
            case "mpu-initiate" -> {
                MultipartUploadInitiateResponse started = multipartUpload().initiateMultipartUpload(args.get(0),
                        Integer.parseInt(args.get(1)));
                yield "mpu-initiate: uploadId=" + started.uploadId() + " path=" + started.path();
            }
            case "mpu-part-urls" -> {
                // each request detail goes as a query parameter, empty when the request has none (GCS signs no null)
                Function<BinaryElementHeaders, String> detail = name -> headers.getOrDefault(name.getHeaderName(), "");
                MultipartUploadParameters parameters = MultipartUploadParameters.builder().uploadId(args.get(0))
                        .traceId(detail.apply(BinaryElementHeaders.TRACE_ID))
                        .repoKey(detail.apply(BinaryElementHeaders.REPOSITORY_KEY))
                        .projectKey(detail.apply(BinaryElementHeaders.PROJECT_KEY))
                        .artifactPath(detail.apply(BinaryElementHeaders.ARTIFACT_PATH))
                        .username(detail.apply(BinaryElementHeaders.USERNAME))
                        .repoType(detail.apply(BinaryElementHeaders.REPO_TYPE))
                        .packageType(detail.apply(BinaryElementHeaders.PACKAGE_TYPE))
                        .originRepoKey(detail.apply(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY))
                        .originProjectKey(detail.apply(BinaryElementHeaders.ORIGIN_PROJECT_KEY))
                        .originRepoType(detail.apply(BinaryElementHeaders.ORIGIN_REPO_TYPE))
                        .originPackageType(detail.apply(BinaryElementHeaders.ORIGIN_PACKAGE_TYPE)).build();
                Map<Integer, String> urls = multipartUpload().generateUploadUrls(Integer.parseInt(args.get(2)),
                        Integer.parseInt(args.get(3)), args.get(1), parameters);
                StringBuilder printed = new StringBuilder("mpu-part-urls " + args.get(0) + ":");
                new TreeMap<>(urls).forEach((part, url) -> printed.append("\npart ").append(part).append(' ').append(url));
                yield printed.toString();
            }
            case "mpu-complete" -> {
                // The host's part of a completion: complete, read the binary back for its checksums, refuse it
                // when its sha1 is not the expected one, otherwise move it to the path of its sha1
                MultipartUploadInternal upload = multipartUpload();
                String uploadId = args.get(0);
                String path = args.get(1);
                String expectedSha1 = args.get(2);
                upload.completeMultipartUpload(uploadId, path, expectedSha1);
                MultipartUploadData data = upload.downloadBinaryAfterMultipartUpload(uploadId, path, percent -> { });
                if (!expectedSha1.equals(data.getSha1())) {
                    upload.cleanupTempPath(path);
                    throw new IllegalStateException("Checksum mismatch of multipart upload " + uploadId +
                            ": expected sha1 " + expectedSha1 + ", uploaded " + data.getSha1());
                }
                upload.moveObject(path, expectedSha1, uploadId, percent -> { });
                context.recordBinary(expectedSha1, true);
                yield "mpu-complete " + uploadId + ": sha1=" + data.getSha1() + " sha2=" + data.getSha2() + " md5=" +
                        data.getMd5() + " length=" + data.getSize();
            }
            case "mpu-abort" -> {
                multipartUpload().abortMultipartUpload(args.get(0), args.get(1));
                yield "mpu-abort " + args.get(0) + ": aborted";
            }
            case "mpu-status" -> {
                Pair<MultipartUploadTask, String> status = multipartUpload().getMultipartUploadStatus(args.get(0));
                yield "mpu-status " + args.get(0) + ": " + status.getRight() + " " + status.getLeft();
            }
            default -> {
                Thread.sleep(Long.parseLong(args.get(0)));
                yield "slept " + args.get(0) + " ms";
            }
        };
    }
}
