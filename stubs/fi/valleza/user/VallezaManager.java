/*
 * Stand-in for the Valleza server SDK (valleza.jar), which cannot be had here. Only what Keytool
 * and AdminWizard call is written; see the README.
 */
package fi.valleza.user;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

/**
 * Sends the certificate chain of a keystore alias to the server as PEM over TCP.
 */
public class VallezaManager {

    public static final int OK = 0;
    public static final int KEYSTORE_FAILED = -1;
    public static final int NO_CERTIFICATE = -2;
    public static final int SERVER_UNREACHABLE = -3;
    public static final int SERVER_REFUSED = -4;

    /** The connection that init opened; unload closes it. */
    private Socket socket;

    /**
     * Opens the keystore, connects to the server and sends the alias's chain. The arguments after
     * the port (temporary and log directories, counts and log levels) are not needed here.
     *
     * @return OK, or one of the status codes that describeStatusCode names
     */
    public Integer init(String keystore, String alias, String password, String serverHost,
            int serverPort, String tmpDir, String logDir, int retries, int threads,
            String logLevel, String consoleLevel) {
        Certificate[] chain;
        try (FileInputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, password.toCharArray());
            chain = ks.getCertificateChain(alias);
        } catch (Exception e) {
            return KEYSTORE_FAILED;
        }
        if (chain == null) {
            return NO_CERTIFICATE;
        }
        String reply;
        try {
            socket = new Socket(serverHost, serverPort);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
            Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] {'\n'});
            for (Certificate c : chain) {
                out.write("-----BEGIN CERTIFICATE-----\n");
                out.write(encoder.encodeToString(c.getEncoded()));
                out.write("\n-----END CERTIFICATE-----\n");
            }
            out.flush();
            socket.shutdownOutput();
            reply = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.US_ASCII)).readLine();
        } catch (Exception e) {
            unload(true);
            return SERVER_UNREACHABLE;
        }
        return "OK".equals(reply) ? OK : SERVER_REFUSED;
    }

    public Support support() {
        return new Support();
    }

    public void unload(boolean force) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            // nothing is left to release
        }
        socket = null;
    }

    /**
     * Gives the text of a status code.
     */
    public static class Support {

        public String describeStatusCode(int status) {
            switch (status) {
                case OK:
                    return "Key sent to the server";
                case KEYSTORE_FAILED:
                    return "Keystore could not be opened with the given password";
                case NO_CERTIFICATE:
                    return "No certificate found for the alias";
                case SERVER_UNREACHABLE:
                    return "Server could not be reached";
                case SERVER_REFUSED:
                    return "Server refused the key";
                default:
                    return "Unknown status " + status;
            }
        }
    }
}
