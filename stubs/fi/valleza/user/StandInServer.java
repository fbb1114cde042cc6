/*
 * Stand-in for the receiving end of the Valleza server, which cannot be had here; see the README.
 * Start: java -cp target/valleza.jar fi.valleza.user.StandInServer [port]
 */
package fi.valleza.user;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on a loopback port and prints the subject of each certificate chain that arrives.
 */
public class StandInServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 25001;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket client = server.accept()) {
                    String reply;
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        List<Certificate> chain = new ArrayList<Certificate>(
                                cf.generateCertificates(client.getInputStream()));
                        X509Certificate first = (X509Certificate) chain.get(0);
                        System.out.println("Received key: " + first.getSubjectX500Principal().getName()
                                + " (chain of " + chain.size() + ")");
                        reply = "OK\n";
                    } catch (Exception e) {
                        System.out.println("Refused: " + e);
                        reply = "ERROR\n";
                    }
                    OutputStream out = client.getOutputStream();
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        }
    }
}
