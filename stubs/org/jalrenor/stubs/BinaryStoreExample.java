package org.jalrenor.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.binstore.config.StorageTenantProperties;
import org.jalrenor.storage.binstore.ifc.ClientStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;

/**
 * The example host: builds the chain of a storage config and runs commands against it, in order.
 * <pre>
 * config.properties command [args] [HEADER=value ...] ...
 *   add &lt;file&gt;, get &lt;sha1&gt; &lt;out-file&gt;, exists &lt;sha1&gt;, delete &lt;sha1&gt;, info, ping, sleep &lt;ms&gt;
 * </pre>
 * HEADER is a {@link BinaryElementHeaders} name, e.g. REPOSITORY_KEY=libs. The host's data folder is
 * {@code host.dataDir} of the config (default: {@code data} beside the config file).
 */
public class BinaryStoreExample {
    private static final Map<String, Integer> ARGS = Map.of("add", 1, "get", 2, "exists", 1, "delete", 1, "info", 0,
            "ping", 0, "sleep", 1);

    private final StandInBinaryStoreContext context;
    private final BinaryProviderBase chain;
    private final BinaryProviderServices services;

    public BinaryStoreExample(Properties config, File dataDir) {
        context = new StandInBinaryStoreContext(new StandInConfigService(config, dataDir));
        BinaryProviderConfig providerConfig = new BinaryProviderConfig(config, dataDir);
        services = new BinaryProviderServices(context, providerConfig);
        chain = BinaryProviderFactory.buildProvider(providerConfig.getProviderMetaData(), services,
                StorageMetricRegistry::new, new StorageTenantProperties(null));
        services.contextCreated();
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
        example.services.contextDestroyed();
        System.exit(ok ? 0 : 1);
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
                try (InputStream in = chain.getStream(new BinaryElementRequestImpl(args.get(0), headers));
                     OutputStream out = new FileOutputStream(args.get(1))) {
                    length = IOUtils.copyLarge(in, out);
                }
                yield "got " + args.get(0) + ": " + length + " bytes to " + args.get(1);
            }
            case "exists" -> "exists " + args.get(0) + ": " +
                    chain.exists(new BinaryElementRequestImpl(args.get(0), headers)).exists();
            case "delete" -> {
                boolean deleted = chain.delete(new BinaryElementRequestImpl(args.get(0), headers));
                if (deleted) {
                    context.recordBinary(args.get(0), false);
                }
                yield "deleted " + args.get(0) + ": " + deleted;
            }
            case "info" -> "info: " + chain.getStorageInfo();
            case "ping" -> "ping: " + chain.isAccessible(headers);
            default -> {
                Thread.sleep(Long.parseLong(args.get(0)));
                yield "slept " + args.get(0) + " ms";
            }
        };
    }
}
