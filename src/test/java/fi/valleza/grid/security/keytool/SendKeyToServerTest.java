/*
 * Checks the sendkeytoserver command end to end against a loopback listener. Listener accepts one
 * connection, parses the PEM chain the client writes, replies OK and hands the chain to the test
 * through a future. The first test compares that chain with the alias's chain read back from the
 * keystore. The second test connects to a port with nothing on it and expects code -3 with its
 * text.
 */
package fi.valleza.grid.security.keytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * sendkeytoserver through the stand-in of the Valleza server SDK (target/valleza.jar on the test
 * classpath), to a listener on loopback.
 */
public class SendKeyToServerTest extends CliTestBase {

    /** Takes one chain of PEM certificates on a loopback port and answers OK, as the server does. */
    static class Listener implements AutoCloseable {
        final ServerSocket server;
        final CompletableFuture<List<Certificate>> received = new CompletableFuture<>();

        Listener() throws Exception {
            // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
            // client.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                try (Socket client = server.accept()) {
                    // generateCertificates reads to end of stream, so this returns only after the
                    // sender shuts down its output, as VallezaManager does.
                    received.complete(new ArrayList<Certificate>(CertificateFactory.getInstance("X.509")
                            .generateCertificates(client.getInputStream())));
                    OutputStream out = client.getOutputStream();
                    out.write("OK\n".getBytes());
                    out.flush();
                } catch (Exception e) {
                    // Completing exceptionally makes chain() throw at once instead of waiting out
                    // the timeout.
                    received.completeExceptionally(e);
                }
            });
            // As a daemon, a thread still blocked in accept cannot keep the JVM running.
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        List<Certificate> chain() throws Exception {
            // The 30-second bound turns a hung send into a test failure instead of a stalled
            // build.
            return received.get(30, TimeUnit.SECONDS);
        }

        public void close() throws Exception {
            server.close();
        }
    }

    @Test
    public void sendkeytoserverDeliversTheAliasCertificate() throws Exception {
        genkey("user.jks", "userpass", "ann", "Ann Lee", "enduser");
        try (Listener listener = new Listener()) {
            run("sendkeytoserver", "--keystore", file("user.jks"), "--alias", "ann", "--storepass", "userpass",
                    "--server", "127.0.0.1", "--port", String.valueOf(listener.port()));
            assertEquals(Arrays.asList(load(file("user.jks"), "userpass").getCertificateChain("ann")),
                    listener.chain());
        }
    }

    @Test
    public void withNothingListeningTheStatusAndItsTextAreInTheMessage() throws Exception {
        genkey("user.jks", "userpass", "ann", "Ann Lee", "enduser");
        int port;
        // Binding and releasing a port leaves one that is most likely free, so the later
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        try {
            new Keytool().sendKeyToServer(file("user.jks"), "ann", "userpass", "127.0.0.1", port);
            fail("the key was sent with nothing listening");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("errorcode: -3, errormsg='Server could not be reached'"));
        }
    }
}
