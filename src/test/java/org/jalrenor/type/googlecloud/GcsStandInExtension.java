package org.jalrenor.type.googlecloud;

import java.io.File;
import java.net.BindException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jalrenor.stubs.GcsStandIn;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the Google Cloud Storage stand-in for a test class, in the folder of the trust store and with the hosts file
 * that the tests' JVM flags name (surefire {@code argLine}), and stops it after the class. Port 443 is this machine's
 * one: while another test run holds it, the start waits for it. Each start makes a new certificate, which the JVM's
 * default TLS context then trusts.
 */
public class GcsStandInExtension implements BeforeAllCallback, AfterAllCallback {
    private static final long PORT_WAIT_MILLIS = 180_000;
    private GcsStandIn standIn;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        long deadline = System.currentTimeMillis() + PORT_WAIT_MILLIS;
        while (true) {
            try {
                standIn = new GcsStandIn(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(),
                        new File(System.getProperty("jdk.net.hosts.file"))).start();
                // the JVM's default TLS context may come from before this trust store: make it again from it
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, null, null);
                SSLContext.setDefault(tls);
                HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Override
    public void afterAll(ExtensionContext context) {
        standIn.close();
    }
}
