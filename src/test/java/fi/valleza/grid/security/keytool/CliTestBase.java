package fi.valleza.grid.security.keytool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Keytool.main as a user types it, in a folder of the test's own.
 */
public abstract class CliTestBase {

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The path of a file in the test's folder. */
    protected String file(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /** Runs the command line and returns what it printed. */
    protected String run(String... args) {
        // System.out is swapped to capture what main prints. The finally restores it even when
        // main throws; otherwise later output would go into a stale buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Keytool.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /** genkey with a small key, so that the tests run fast. */
    protected void genkey(String keystore, String pass, String alias, String cn, String usage) {
        // The small key size is only for speed.
        run("genkey", "--keystore", file(keystore), "--storepass", pass, "--alias", alias,
                "--cn", cn, "--usage", usage, "--keysize", "1024");
    }

    /** genkey, then signreq into the CSR file. */
    protected void request(String keystore, String pass, String alias, String cn, String usage, String csr) {
        genkey(keystore, pass, alias, cn, usage);
        run("signreq", "--keystore", file(keystore), "--storepass", pass, "--alias", alias, "--file", file(csr));
    }

    /** The CA key in ca.jks (alias ca, password capass) signs the CSR; the serial goes into index.xml. */
    protected String signkey(String csr, String usage, String... more) {
        // This uses fixed names: ca.jks with alias ca and password capass, and index.xml, all in
        // the test folder. The caller must create ca.jks first.
        String[] args = {"signkey", "--keystore", file("ca.jks"), "--storepass", "capass", "--alias", "ca",
                "--index", file("index.xml"), "--file", file(csr), "--usage", usage};
        // Extra options go after the fixed ones.
        return run(concat(args, more));
    }

    protected static String[] concat(String[] a, String[] b) {
        // copyOf pads with nulls up to the full length, then b fills the tail. {"a"} and {"b","c"}
        // give {"a","b","c"}.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    protected static KeyStore load(String keystore, String pass) throws Exception {
        // Keystores are read as JKS only.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass.toCharArray());
        }
        return ks;
    }

    /** The certificates of a PEM or DER file, in file order. */
    protected static List<Certificate> certs(String file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // The copy is made inside the try, while the stream is still open.
            return new ArrayList<Certificate>(
                    CertificateFactory.getInstance("X.509").generateCertificates(in));
        }
    }
}
