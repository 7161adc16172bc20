/*
 * Runs an s3proxy jar as a separate JVM on a loopback port and, as a JUnit parameter resolver,
 * gives every test that asks for an S3Proxy one shared in-memory instance from the root context's
 * global store. The port is chosen when the instance is built and kept across restarts. start()
 * writes a properties file named after the port, launches the process and polls the port until it
 * accepts connections. The SDK client and the front are made on first use and released by close()
 * before the process is stopped.
 */
package org.jalrenor.type.s3;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import org.jalrenor.stubs.S3FrontStandIn;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;

/**
 * Runs s3proxy, the S3 stand-in server that the build copies to {@code target/s3proxy/s3proxy.jar}, as its own process
 * on 127.0.0.1 on a free port: in memory once for all the tests that take an {@code S3Proxy} parameter (with the
 * {@link S3FrontStandIn} in front of it, for restores and CloudFront), or on a folder for a test that stops and
 * starts it. Stopped when the tests are done.
 */
public final class S3Proxy implements ParameterResolver, AutoCloseable {
    /**
     * Access key and secret used alike by the server config written in start(), the SDK client,
     * the front and the provider params, so requests are signed with the keys the server expects.
     */
    public static final String IDENTITY = "local-identity";
    public static final String CREDENTIAL = "local-credential";
    public static final long RESTORE_MILLIS = 1500;

    private final File folder;
    private final int port;
    private Process process;
    private S3FrontStandIn front;
    private AmazonS3 client;

    /**
     * For JUnit, which creates the extension through it: this instance has no port or process, and
     * resolveParameter starts the shared server instead.
     */
    public S3Proxy() {
        folder = null;
        port = 0;
    }

    private S3Proxy(File folder) {
        this.folder = folder;
        // Port 0 on loopback makes the OS pick a free port; the socket is closed at once so the
        // child process can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param folder where the buckets are kept, or null to keep them in memory
     */
    public static S3Proxy start(File folder) {
        S3Proxy s3Proxy = new S3Proxy(folder);
        s3Proxy.start();
        return s3Proxy;
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * @return the params that point an S3 provider at this server (or at the front stand-in) and its bucket
     */
    public String[] params(String id, int port, String bucket) {
        return new String[]{id + ".endpoint=127.0.0.1", id + ".port=" + port, id + ".useHttp=true",
                id + ".enablePathStyleAccess=true", id + ".region=us-east-1", id + ".identity=" + IDENTITY,
                id + ".credential=" + CREDENTIAL, id + ".bucketName=" + bucket};
    }

    public String[] params(String id, String bucket) {
        return params(id, port, bucket);
    }

    /**
     * @return the front stand-in, started on the first call
     */
    public synchronized S3FrontStandIn front() throws IOException {
        if (front == null) {
            front = new S3FrontStandIn(0, url(), IDENTITY, CREDENTIAL, RESTORE_MILLIS);
        }
        return front;
    }

    /**
     * @return an SDK client of this server, to set up and look at buckets beside the provider under test
     */
    public synchronized AmazonS3 client() {
        if (client == null) {
            // Set before the v1 SDK builds its first client, to keep its deprecation notice out of
            // the test output.
            System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
            client = AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(url(), "us-east-1"))
                    .withPathStyleAccessEnabled(true)
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(IDENTITY, CREDENTIAL)))
                    .build();
        }
        return client;
    }

    public void start() {
        try {
            // Files are named by port, so the instances of one build keep separate ones; a restart
            // rewrites its config and appends to its log.
            File dir = Files.createDirectories(new File("target/s3proxy-runs").getAbsoluteFile().toPath()).toFile();
            File properties = new File(dir, "s3proxy-" + port + ".conf");
            List<String> lines = new java.util.ArrayList<>(List.of("s3proxy.endpoint=" + url(),
                    "s3proxy.authorization=aws-v2-or-v4", "s3proxy.identity=" + IDENTITY,
                    "s3proxy.credential=" + CREDENTIAL, "s3proxy.ignore-unknown-headers=true",
                    "jclouds.identity=unused", "jclouds.credential=unused"));
            // No folder picks the in-memory backend, so buckets are lost with the process; a
            // folder picks the filesystem backend rooted there, so buckets survive stop() and
            // start().
            if (folder == null) {
                lines.add("jclouds.provider=transient-nio2");
            } else {
                Files.createDirectories(folder.toPath());
                lines.add("jclouds.provider=filesystem-nio2");
                lines.add("jclouds.filesystem.basedir=" + folder.getAbsolutePath());
            }
            Files.write(properties.toPath(), lines);
            File log = new File(dir, "s3proxy-" + port + ".log");
            File java = new File(System.getProperty("java.home"), "bin/java");
            process = new ProcessBuilder(java.getPath(), "-Xmx256m", "-jar",
                    new File("target/s3proxy/s3proxy.jar").getAbsolutePath(), "--properties", properties.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
            // Polls every 200 ms for up to 60 s until a connect succeeds; an exited process or a
            // passed deadline kills the process and fails, naming the log that holds its output.
            long deadline = System.currentTimeMillis() + 60_000;
            while (true) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                    return;
                } catch (IOException notYet) {
                    if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                        process.destroyForcibly();
                        throw new IllegalStateException("s3proxy did not start, see " + log);
                    }
                    Thread.sleep(200);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Could not start s3proxy", e);
        }
    }

    /**
     * Asks for a normal exit and waits up to 10 s, then kills the process and waits up to 10 s
     * more; it needs start() to have set process.
     */
    public void stop() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Override
    public boolean supportsParameter(ParameterContext parameter, ExtensionContext context) {
        return parameter.getParameter().getType() == S3Proxy.class;
    }

    @Override
    public Object resolveParameter(ParameterContext parameter, ExtensionContext context) {
        // Computed once, on the first request, under the S3Proxy.class key, so all test classes of
        // the run share one server.
        return context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
                .getOrComputeIfAbsent(S3Proxy.class, key -> start(null), S3Proxy.class);
    }

    @Override
    public synchronized void close() throws InterruptedException {
        if (front != null) {
            front.close();
        }
        if (client != null) {
            client.shutdown();
        }
        stop();
    }
}
