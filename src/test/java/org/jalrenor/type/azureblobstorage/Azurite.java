/*
 * Works as a JUnit 5 parameter resolver: each test parameter of type Azurite resolves to one
 * shared instance, kept in the root store's global namespace with the class as key. The first
 * resolution calls start. start installs the npm package when the server script is not executable,
 * reserves a free loopback port and launches the server with its output going to a log under
 * target. It then polls the port until a connection succeeds. endpoint and params point providers
 * at that port, and close stops the process, forcibly if it is still running after ten seconds.
 */
package org.jalrenor.type.azureblobstorage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;

/**
 * Runs Azurite, the stand-in Azure Blob server installed by {@code stubs/azurite/package.json}, as its own process on
 * 127.0.0.1 on a free port, in memory: once for all the tests that take an {@code Azurite} parameter, stopped when
 * they are done. Installs it first ({@code npm ci}) when the build has not.
 */
public final class Azurite implements ParameterResolver, AutoCloseable {
    /**
     * The account name ends the endpoint path and goes into params and connection strings.
     */
    public static final String ACCOUNT = "devstoreaccount1";
    /**
     * Azurite's well-known development account key.
     */
    public static final String KEY =
            "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    /**
     * The absolute folder is the working directory for both npm ci and the server.
     */
    private static final File HOME = new File("stubs/azurite").getAbsoluteFile();

    private final Process process;
    private final int port;

    /**
     * JUnit creates the extension through this constructor; that instance has no process and no
     * port and only answers supportsParameter and resolveParameter.
     */
    public Azurite() {
        process = null;
        port = 0;
    }

    private Azurite(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public String endpoint() {
        return "http://127.0.0.1:" + port + "/" + ACCOUNT;
    }

    /**
     * @return the params that point an Azure provider at this server with the development account
     */
    public String[] params(String id) {
        return new String[]{id + ".endpoint=" + endpoint(), id + ".accountName=" + ACCOUNT, id + ".accountKey=" + KEY};
    }

    @Override
    public boolean supportsParameter(ParameterContext parameter, ExtensionContext context) {
        // Only parameters declared exactly as Azurite are resolved, not subtypes or supertypes.
        return parameter.getParameter().getType() == Azurite.class;
    }

    @Override
    public Object resolveParameter(ParameterContext parameter, ExtensionContext context) {
        // The root context's store lives for the whole run, so getOrComputeIfAbsent starts the
        // server once for every test class that uses it.
        return context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
                .getOrComputeIfAbsent(Azurite.class, key -> start(), Azurite.class);
    }

    private static Azurite start() {
        try {
            File server = new File(HOME, "node_modules/.bin/azurite-blob");
            // The script is not executable until the package is installed, and the install gets
            // 300 seconds.
            if (!server.canExecute()) {
                run(List.of("npm", "ci", "--no-audit", "--no-fund"), 300);
            }
            int port;
            // Binding port 0 on loopback lets the OS choose a free port, which is released when
            // the socket closes so the server can bind it.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            File log = new File("target/azurite-" + port + ".log").getAbsoluteFile();
            log.getParentFile().mkdirs();
            // Storage is kept in memory, so each start begins empty; stdout and stderr are merged
            // into the per-port log.
            Process process = new ProcessBuilder(server.getPath(), "--blobHost", "127.0.0.1", "--blobPort",
                    String.valueOf(port), "--inMemoryPersistence", "--silent")
                    .directory(HOME).redirectErrorStream(true).redirectOutput(log).start();
            // The server has 60 seconds to accept a connection; each try waits up to 500 ms to
            // connect and pauses 200 ms after a failure.
            long deadline = System.currentTimeMillis() + 60_000;
            while (true) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                    return new Azurite(process, port);
                } catch (IOException notYet) {
                    // The wait ends early when the process has already exited, and the process is
                    // killed before the error is thrown.
                    if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                        process.destroyForcibly();
                        throw new IllegalStateException("Azurite did not start, see " + log);
                    }
                    Thread.sleep(200);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Could not start Azurite", e);
        }
    }

    private static void run(List<String> command, int timeoutSeconds) throws IOException, InterruptedException {
        File log = new File("target/npm-ci.log").getAbsoluteFile();
        log.getParentFile().mkdirs();
        Process process = new ProcessBuilder(command).directory(HOME).redirectErrorStream(true).redirectOutput(log)
                .start();
        // The || only asks for exitValue once waitFor has returned true, so a timeout or a nonzero
        // exit kills the process and throws.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroyForcibly();
            throw new IllegalStateException("Failed: " + command + " in " + HOME + ", see " + log);
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Asks the process to end, then kills it if it is still running after ten seconds.
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
