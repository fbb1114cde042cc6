/*
 * Runs each command-line job of Keytool through main with its flags, then checks the result on
 * disk: keystore entries, certificate fields, CSRs, exported PEM files, CRLs, signed files and the
 * serial index. Helper setups build on one another: caAndRequest makes a CA keystore and an
 * end-user CSR, and signedReply adds the CA's signed reply. The same index.xml carries serial
 * numbers from one signing to the next and is read back by list and revoke. Error cases call
 * Keytool's methods directly and check the exception's text through assertFails and of.
 */
package fi.valleza.grid.security.keytool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Test;

/**
 * The command-line jobs on files, run through Keytool.main, and the error paths they rest on.
 */
public class KeytoolTest extends CliTestBase {

    /**
     * Expected getKeyUsage arrays, in the standard bit order starting with digitalSignature at
     * index 0. Server adds index 2 (keyEncipherment), enduser adds index 3 (dataEncipherment),
     * admin adds indexes 5 and 6 (keyCertSign, cRLSign), and timestamp has digitalSignature alone.
     */
    private static final boolean[] SERVER_BITS = {true, false, true, false, false, false, false, false, false};
    private static final boolean[] ENDUSER_BITS = {true, false, false, true, false, false, false, false, false};
    private static final boolean[] ADMIN_BITS = {true, false, false, false, false, true, true, false, false};
    private static final boolean[] TIMESTAMP_BITS = {true, false, false, false, false, false, false, false, false};

    /**
     * Reads one certificate back from a keystore under the temp folder; it works only for X.509
     * entries, because of the cast.
     */
    private X509Certificate cert(String keystore, String pass, String alias) throws Exception {
        return (X509Certificate) load(file(keystore), pass).getCertificate(alias);
    }

    /** A CA key in ca.jks and an end-user key with its CSR in user.jks and ann.csr. */
    private void caAndRequest() {
        genkey("ca.jks", "capass", "ca", "Test CA", "admin");
        request("user.jks", "userpass", "ann", "Ann Lee", "enduser", "ann.csr");
    }

    /** ca.jks, user.jks, and ann.cert: the CA's signed reply to ann.csr. */
    private void signedReply() {
        caAndRequest();
        signkey("ann.csr", "enduser", "--output", file("ann.cert"));
    }

    @Test
    public void genkeySetsTheSubjectAndTheUsages() throws Exception {
        // All four keys go into one keystore under different aliases, so each genkey adds to the
        // file rather than replacing it.
        genkey("keys.jks", "secret", "srv", "Server One", "server");
        genkey("keys.jks", "secret", "dev", "Dev One", "developer");
        genkey("keys.jks", "secret", "adm", "Admin One", "admin");
        genkey("keys.jks", "secret", "tsa", "Time One", "timestamp");

        X509Certificate srv = cert("keys.jks", "secret", "srv");
        assertEquals("CN=Server One", srv.getSubjectX500Principal().getName());
        // Issuer equal to subject shows that genkey makes self-signed certificates.
        assertEquals(srv.getSubjectX500Principal(), srv.getIssuerX500Principal());
        assertArrayEquals(SERVER_BITS, srv.getKeyUsage());
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.1"), srv.getExtendedKeyUsage());
        // -1 means the certificate carries no CA basic constraint; admin below must give 0 or
        // more, marking it as a CA.
        assertEquals(-1, srv.getBasicConstraints());

        X509Certificate dev = cert("keys.jks", "secret", "dev");
        assertArrayEquals(ENDUSER_BITS, dev.getKeyUsage());
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.3", "1.3.6.1.5.5.7.3.4", "1.3.6.1.5.5.7.3.2"),
                dev.getExtendedKeyUsage());

        X509Certificate adm = cert("keys.jks", "secret", "adm");
        assertArrayEquals(ADMIN_BITS, adm.getKeyUsage());
        assertNull(adm.getExtendedKeyUsage());
        assertTrue(adm.getBasicConstraints() >= 0);

        X509Certificate tsa = cert("keys.jks", "secret", "tsa");
        assertArrayEquals(TIMESTAMP_BITS, tsa.getKeyUsage());
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.8"), tsa.getExtendedKeyUsage());
    }

    @Test
    public void genkeyTakesDnSerialValidityAndKeysize() throws Exception {
        // Both --dn and --cn are given, and the subject checked below shows that --dn wins.
        run("genkey", "--keystore", file("k.jks"), "--storepass", "secret", "--dn", "CN=Ann,O=Valleza",
                "--cn", "ignored", "--usage", "enduser", "--serial", "42", "--validity", "10",
                "--keysize", "1024");
        // No --alias flag was given, so the entry is looked up under the default alias mykey.
        X509Certificate c = cert("k.jks", "secret", "mykey");
        assertEquals("CN=Ann,O=Valleza", c.getSubjectX500Principal().getName());
        assertEquals(BigInteger.valueOf(42), c.getSerialNumber());
        // Milliseconds between notBefore and notAfter divided by one day's 86400000 ms; --validity
        // 10 must give exactly 10.
        long days = (c.getNotAfter().getTime() - c.getNotBefore().getTime()) / 86400000L;
        assertEquals(10, days);
        assertEquals(1024, ((RSAPublicKey) c.getPublicKey()).getModulus().bitLength());
    }

    @Test
    public void genkeyAsksThePasswordTwice() throws Exception {
        InputStream in = System.in;
        // Two lines are fed, one for the password prompt and one for its repeat; both must match
        // for the keystore to open with typed1 below.
        System.setIn(new ByteArrayInputStream("typed1\ntyped1\n".getBytes()));
        String out;
        try {
            out = run("genkey", "--keystore", file("asked.jks"), "--cn", "Asked", "--usage", "server",
                    "--keysize", "1024");
        } finally {
            // System.in is restored in finally so later tests do not read this fake input.
            System.setIn(in);
        }
        // Both prompts are printed without line breaks, so with piped input they run together on
        // one line.
        assertTrue(out, out.contains("Enter new password: Enter again new password: "));
        assertNotNull(load(file("asked.jks"), "typed1").getKey("mykey", "typed1".toCharArray()));
    }

    @Test
    public void signreqWritesACsrThatVerifies() throws Exception {
        caAndRequest();
        PKCS10CertificationRequest csr;
        try (PEMReader r = new PEMReader(new FileReader(file("ann.csr")))) {
            csr = (PKCS10CertificationRequest) r.readObject();
        }
        assertTrue(csr.verify());
        assertEquals("CN=Ann Lee", csr.getCertificationRequestInfo().getSubject().toString());
        // The CSR must carry the same public key as the certificate stored under the alias in
        // user.jks.
        assertEquals(cert("user.jks", "userpass", "ann").getPublicKey(), csr.getPublicKey());
    }

    @Test
    public void showcsrPrintsTheSubject() {
        caAndRequest();
        assertTrue(run("showcsr", "--file", file("ann.csr")).contains("Key Subject = CN=Ann Lee"));
    }

    @Test
    public void signkeyWithValidityWritesTheCertificateAndTheSignersChain() throws Exception {
        caAndRequest();
        // No --output is given, so the reply is expected in ann.cert, the CSR name with .cert in
        // place of .csr.
        signkey("ann.csr", "enduser", "--validity", "30");

        List<Certificate> chain = certs(file("ann.cert"));
        assertEquals(2, chain.size());
        X509Certificate ann = (X509Certificate) chain.get(0);
        X509Certificate ca = cert("ca.jks", "capass", "ca");
        // The second certificate in the reply file must be the CA's own certificate, exactly as
        // stored in ca.jks.
        assertEquals(ca, chain.get(1));
        assertEquals("CN=Ann Lee", ann.getSubjectX500Principal().getName());
        assertEquals(ca.getSubjectX500Principal(), ann.getIssuerX500Principal());
        // verify throws if ann's certificate was not signed with the CA's key, which fails the
        // test.
        ann.verify(ca.getPublicKey());
        assertEquals(BigInteger.ONE, ann.getSerialNumber());
        assertArrayEquals(ENDUSER_BITS, ann.getKeyUsage());
        assertEquals(30, (ann.getNotAfter().getTime() - ann.getNotBefore().getTime()) / 86400000L);
        // Without --customer, no customer extension is added.
        assertNull(ann.getExtensionValue(Keytool.CUSTOMER_OID));
    }

    @Test
    public void signkeyWithNotBeforeAndNotAfter() throws Exception {
        caAndRequest();
        signkey("ann.csr", "enduser", "--notbefore", "2026-01-01T00:00:00UTC",
                "--notafter", "2027-06-30T12:00:00UTC", "--output", file("dated.cert"));
        X509Certificate c = (X509Certificate) certs(file("dated.cert")).get(0);
        // These are the epoch milliseconds of the two --notbefore and --notafter values, so the
        // times must be read as UTC and kept to the second.
        assertEquals(1767225600000L, c.getNotBefore().getTime());
        assertEquals(1814356800000L, c.getNotAfter().getTime());
    }

    @Test
    public void signkeyPutsCustomerAndClientsIntoAdminCertificatesOnlyAndTakesTheNextSerial() throws Exception {
        caAndRequest();
        request("sub.jks", "subpass", "sub", "Sub Admin", "admin", "sub.csr");

        // The same customer and client flags go to both requests; only the admin usage must turn
        // them into extensions.
        signkey("sub.csr", "admin", "--customer", "ACME Ltd", "--clients", "25");
        signkey("ann.csr", "enduser", "--customer", "ACME Ltd", "--clients", "25");

        X509Certificate sub = (X509Certificate) certs(file("sub.cert")).get(0);
        assertEquals(BigInteger.ONE, sub.getSerialNumber());
        assertArrayEquals(ADMIN_BITS, sub.getKeyUsage());
        assertArrayEquals("ACME Ltd".getBytes(), octets(sub.getExtensionValue(Keytool.CUSTOMER_OID)));
        assertArrayEquals("25".getBytes(), octets(sub.getExtensionValue(Keytool.CLIENTS_OID)));

        X509Certificate ann = (X509Certificate) certs(file("ann.cert")).get(0);
        // The shared index gave serial 1 to the first signing, so the second one gets 2.
        assertEquals(BigInteger.valueOf(2), ann.getSerialNumber());
        assertNull(ann.getExtensionValue(Keytool.CUSTOMER_OID));
        assertNull(ann.getExtensionValue(Keytool.CLIENTS_OID));

        // list prints each index entry with its serial and subject.
        String list = run("list", "--index", file("index.xml"));
        assertTrue(list, list.contains(" 1 CN=Sub Admin"));
        assertTrue(list, list.contains(" 2 CN=Ann Lee"));
    }

    /** The content of a DER OCTET STRING with a short length, as getExtensionValue gives it. */
    private static byte[] octets(byte[] der) {
        // A missing extension gives null from getExtensionValue, which fails here instead of with
        // an index error below.
        assertNotNull(der);
        // Bytes 0 and 1 are the octet-string tag and length; for "ACME Ltd" the input is 10 bytes
        // long and the 8 content bytes are returned.
        return Arrays.copyOfRange(der, 2, der.length);
    }

    @Test
    public void importOfTheSignedReplyGivesAChainOfTwo() throws Exception {
        signedReply();
        run("import", "--keystore", file("user.jks"), "--storepass", "userpass", "--alias", "ann",
                "--file", file("ann.cert"));
        KeyStore ks = load(file("user.jks"), "userpass");
        Certificate[] chain = ks.getCertificateChain("ann");
        assertEquals(2, chain.length);
        assertEquals(cert("ca.jks", "capass", "ca"), chain[1]);
        assertEquals("CN=Test CA", ((X509Certificate) chain[0]).getIssuerX500Principal().getName());
        assertNotNull(ks.getKey("ann", "userpass".toCharArray()));
    }

    @Test
    public void importOfAPemKeyPairWithItsChainIntoANewKeystore() throws Exception {
        signedReply();
        String[] ks = {"--keystore", file("user.jks"), "--storepass", "userpass", "--alias", "ann"};
        run(concat(new String[] {"export", "--type", "key", "--file", file("ann.key")}, ks));
        byte[] key = Files.readAllBytes(Paths.get(file("ann.key")));
        byte[] chain = Files.readAllBytes(Paths.get(file("ann.cert")));
        // The new array is sized for both files, so the exported private key PEM comes first and
        // the signed chain PEM follows it in one file.
        byte[] pair = Arrays.copyOf(key, key.length + chain.length);
        System.arraycopy(chain, 0, pair, key.length, chain.length);
        Files.write(Paths.get(file("ann.pem")), pair);
        // copy.jks does not exist yet, so import must create it from the combined key and chain
        // file.
        run("import", "--keystore", file("copy.jks"), "--storepass", "copypass", "--alias", "ann",
                "--file", file("ann.pem"));
        KeyStore copy = load(file("copy.jks"), "copypass");
        // The same private key must come out of both stores, each under its own store's password.
        assertEquals(load(file("user.jks"), "userpass").getKey("ann", "userpass".toCharArray()),
                copy.getKey("ann", "copypass".toCharArray()));
        assertEquals(2, copy.getCertificateChain("ann").length);
    }

    @Test
    public void exportWritesKeyCertChainSkippedChainAndCpenc() throws Exception {
        signedReply();
        run("import", "--keystore", file("user.jks"), "--storepass", "userpass", "--alias", "ann",
                "--file", file("ann.cert"));
        String[] ks = {"--keystore", file("user.jks"), "--storepass", "userpass", "--alias", "ann"};
        run(concat(new String[] {"export", "--type", "key", "--file", file("e.key")}, ks));
        run(concat(new String[] {"export", "--type", "cert", "--file", file("e.cert")}, ks));
        run(concat(new String[] {"export", "--type", "chain", "--file", file("e.chain")}, ks));
        // --skip drops the first certificate of the chain, so e.skip holds only the CA
        // certificate, as asserted below.
        run(concat(new String[] {"export", "--type", "chain", "--skip", "--file", file("e.skip")}, ks));
        run(concat(new String[] {"export", "--type", "cpenc", "--file", file("e.cpenc")}, ks));

        KeyStore store = load(file("user.jks"), "userpass");
        Certificate[] chain = store.getCertificateChain("ann");
        Object key;
        try (PEMReader r = new PEMReader(new FileReader(file("e.key")))) {
            key = r.readObject();
        }
        assertEquals(store.getKey("ann", "userpass".toCharArray()), ((KeyPair) key).getPrivate());
        assertEquals(Arrays.asList(chain[0]), certs(file("e.cert")));
        assertEquals(Arrays.asList(chain), certs(file("e.chain")));
        assertEquals(Arrays.asList(chain[1]), certs(file("e.skip")));
        CertPath path;
        try (FileInputStream in = new FileInputStream(file("e.cpenc"))) {
            // The cpenc file must parse as an encoded CertPath with the CertificateFactory's
            // default encoding, in chain order.
            path = CertificateFactory.getInstance("X.509").generateCertPath(in);
        }
        assertEquals(Arrays.asList(chain), path.getCertificates());
    }

    @Test
    public void showcertInfoAndListPrintTheKeystoreAndTheIndex() throws Exception {
        signedReply();
        run("import", "--keystore", file("user.jks"), "--storepass", "userpass", "--alias", "ann",
                "--file", file("ann.cert"));

        String shown = run("showid", "--keystore", file("user.jks"), "--storepass", "userpass", "--alias", "ann");
        assertTrue(shown, shown.contains("Subject: CN=Ann Lee"));
        assertTrue(shown, shown.contains("Subject: CN=Test CA"));

        String info = run("info", "--keystore", file("user.jks"), "--storepass", "userpass");
        // The exact layout of info: alias, chain length, then for each chain element its owner,
        // issuer and serial, one space in front.
        assertTrue(info, info.contains("Alias: ann\nChain length: 2\nKey[0]:\n Owner: CN=Ann Lee\n Issuer: CN=Test CA\n Serial number: 1\n"));
        assertTrue(info, info.contains(" Key Usage bits: [digitalSignature, dataEncipherment]\n"
                + " Extended Key Usages: [id_kp_codeSigning, id_kp_emailProtection, id_kp_clientAuth]\n"
                + " Key length: 1024 bits\n Signing algorithm: SHA256withRSA\n"));
        // The CA certificate at chain position 1 reports the admin usage bits.
        assertTrue(info, info.contains(" Key Usage bits: [digitalSignature, keyCertSign, cRLSign]\n"));

        // a third party's certificate, with no key usage extension, listed with the others
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        // A version 1 certificate has no extensions at all, so it lacks both key usage and
        // extended key usage.
        X509V1CertificateGenerator v1 = new X509V1CertificateGenerator();
        v1.setSerialNumber(BigInteger.TEN);
        v1.setIssuerDN(new X500Principal("CN=Third Party"));
        v1.setSubjectDN(new X500Principal("CN=Third Party"));
        v1.setNotBefore(new Date());
        v1.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        v1.setPublicKey(pair.getPublic());
        v1.setSignatureAlgorithm("SHA256withRSA");
        KeyStore store = load(file("user.jks"), "userpass");
        // The trusted-certificate entry is written straight into user.jks so that info has to list
        // an entry that has no private key.
        store.setCertificateEntry("third", v1.generate(pair.getPrivate()));
        try (FileOutputStream out = new FileOutputStream(file("user.jks"))) {
            store.store(out, "userpass".toCharArray());
        }
        info = run("info", "--keystore", file("user.jks"), "--storepass", "userpass");
        assertTrue(info, info.contains("Alias: third\nChain length: 1\nKey[0]:\n Owner: CN=Third Party\n"));
        // An empty bit list is printed, and no Extended Key Usages line appears between it and the
        // key length.
        assertTrue(info, info.contains(" Key Usage bits: []\n Key length: 1024 bits\n"));

        String list = run("list", "--index", file("index.xml"));
        // The whole list output must be a single entry: VERIFIED, two non-space fields, a dash,
        // serial 1 and the subject; \s* lets a final newline through.
        assertTrue(list, list.matches("VERIFIED \\S+ \\S+ - 1 CN=Ann Lee\\s*"));
    }

    private X509CRL crl(String file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        }
    }

    @Test
    public void revokeMarksTheIndexAndWritesACrlWithTheSerial() throws Exception {
        signedReply();
        run("revoke", "--keystore", file("ca.jks"), "--storepass", "capass", "--alias", "ca",
                "--index", file("index.xml"), "--serial", "1", "--file", file("ca.crl"));
        assertTrue(run("list", "--index", file("index.xml")).startsWith("REVOKED "));
        X509CRL crl = crl(file("ca.crl"));
        crl.verify(cert("ca.jks", "capass", "ca").getPublicKey());
        assertNotNull(crl.getRevokedCertificate(BigInteger.ONE));
        // The CRL must hold only the revoked serial, not every serial in the index.
        assertEquals(1, crl.getRevokedCertificates().size());
    }

    @Test
    public void gencrlListsTheRevokedSerialsFollowedByTheSignersChain() throws Exception {
        signedReply();
        // A second signing of the same CSR gets serial 2 in the same index.
        signkey("ann.csr", "enduser", "--output", file("second.cert"));
        // Revoking through the method changes only the index; gencrl must then build the CRL from
        // the index alone.
        new Keytool().revoke(file("index.xml"), 2);
        run("gencrl", "--keystore", file("ca.jks"), "--storepass", "capass", "--alias", "ca",
                "--index", file("index.xml"), "--file", file("now.crl"));
        X509CRL crl = crl(file("now.crl"));
        X509Certificate ca = cert("ca.jks", "capass", "ca");
        crl.verify(ca.getPublicKey());
        assertEquals(ca.getSubjectX500Principal(), crl.getIssuerX500Principal());
        // Serial 1 was never revoked in this test, so it must be absent from the CRL.
        assertNull(crl.getRevokedCertificate(BigInteger.ONE));
        assertNotNull(crl.getRevokedCertificate(BigInteger.valueOf(2)));
        String pem = new String(Files.readAllBytes(Paths.get(file("now.crl"))));
        // Cuts the text at the CRL's end marker, then skips that marker line so that what is left
        // starts with the PEM certificate that gencrl adds after the CRL.
        String afterCrl = pem.substring(pem.indexOf("-----END X509 CRL-----"));
        assertEquals(ca, CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(afterCrl.substring(afterCrl.indexOf('\n') + 1).getBytes())));
    }

    /** Splits a signed file into data, signature and chain, and checks the signature. */
    private byte[] verifySigned(String signed, boolean base64) throws Exception {
        // ISO-8859-1 turns each byte into one char and back, so string offsets equal byte offsets
        // and raw data survives unchanged.
        String text = new String(Files.readAllBytes(Paths.get(signed)), StandardCharsets.ISO_8859_1);
        int start = text.indexOf("----- signature -----\n");
        int end = text.indexOf("----- end signature -----\n");
        assertTrue(start >= 0 && end > start);
        String data = text.substring(0, start);
        if (base64) {
            for (String line : data.split("\n")) {
                // In the Base64 form every data line must be at most 64 characters wide.
                assertTrue(line, line.length() <= 64);
            }
        }
        byte[] bytes = base64 ? Base64.getMimeDecoder().decode(data) : data.getBytes(StandardCharsets.ISO_8859_1);
        // 22 is the length of "----- signature -----\n" with its newline, so the Base64 signature
        // starts right after that marker and stops at the end marker.
        byte[] sig = Base64.getMimeDecoder().decode(text.substring(start + 22, end));
        // 26 is the length of "----- end signature -----\n"; what follows is the signer's
        // certificate.
        String rest = text.substring(end + 26);
        X509Certificate signer = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(rest.getBytes(StandardCharsets.ISO_8859_1)))
                .iterator().next();
        assertEquals(cert("ca.jks", "capass", "ca"), signer);
        // The signature must check with SHA1withRSA under the key of the embedded signer
        // certificate, which must be the CA's.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(signer);
        s.update(bytes);
        assertTrue(s.verify(sig));
        return bytes;
    }

    @Test
    public void signlicenseAndSignadmincaSignTheData() throws Exception {
        genkey("ca.jks", "capass", "ca", "Test CA", "admin");
        // 100 bytes of letters cycling a to z, long enough that the Base64 form needs more than
        // one 64-character line.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        Files.write(Paths.get(file("license.txt")), data);
        String[] ks = {"--keystore", file("ca.jks"), "--storepass", "capass", "--alias", "ca"};

        run(concat(new String[] {"signlicense", "--file", file("license.txt")}, ks));
        // signlicense writes the raw data to a file named after the input plus .signed.
        assertArrayEquals(data, verifySigned(file("license.txt.signed"), false));

        run(concat(new String[] {"signadminca", "--file", file("license.txt"), "--output", file("admin.ca")}, ks));
        assertArrayEquals(data, verifySigned(file("admin.ca"), true));
        String text = new String(Files.readAllBytes(Paths.get(file("admin.ca"))));
        // 100 bytes give 136 Base64 characters, so the first line must be exactly the first 64 of
        // them, followed by a line break.
        assertTrue(text.startsWith(Base64.getEncoder().encodeToString(data).substring(0, 64) + "\n"));
    }

    @Test
    public void passwdChangesTheStoreAndKeyPassword() throws Exception {
        genkey("k.jks", "oldpass", "me", "Me", "enduser");
        run("passwd", "--keystore", file("k.jks"), "--alias", "me", "--storepass", "oldpass", "--newpass", "newpass");
        assertNotNull(load(file("k.jks"), "newpass").getKey("me", "newpass".toCharArray()));
        try {
            // KeyStore.load throws IOException when the password does not match, which is the
            // expected outcome here.
            load(file("k.jks"), "oldpass");
            fail("the old password still opens the keystore");
        } catch (IOException expected) {
        }
    }

    @Test
    public void helpIsPrintedWithNoArgumentsAndForAnUnknownCommand() {
        assertTrue(run().startsWith("Keytool usage:"));
        assertTrue(run("--help").startsWith("Keytool usage:"));
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The unknown command's complaint goes to standard error, so that stream is caught in a
        // buffer and restored in finally.
        System.setErr(new PrintStream(buf, true));
        String out;
        try {
            out = run("frobnicate");
        } finally {
            System.setErr(err);
        }
        assertTrue(buf.toString().contains("Unknown command"));
        assertTrue(out.contains("Keytool usage:"));
        assertTrue(out.contains("signkey --keystore"));
    }

    // The error paths, through the Keytool methods, since main ends the JVM on a failure.

    private static void assertFails(String message, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            // of wraps checked exceptions once, so the cause is checked when there is one;
            // toString also includes the exception class name.
            Throwable t = e.getCause() == null ? e : e.getCause();
            assertTrue(t.toString(), t.toString().contains(message));
            return;
        }
        fail("expected a failure: " + message);
    }

    private interface Call {
        /**
         * Lets the test lambdas throw checked exceptions, which Runnable cannot.
         */
        void call() throws Exception;
    }

    private static Runnable of(Call c) {
        return () -> {
            try {
                c.call();
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unwrapped, so assertFails checks their own text.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void validityUnderOneDayAndUnknownUsageAreRefused() {
        caAndRequest();
        Keytool tool = new Keytool();
        assertFails("Validity time must be at least 1 day.", of(() ->
                tool.generate(file("v.jks"), "pass", "v", "CN=V", "enduser", 1, 0)));
        assertFails("Validity time must be at least 1 day.", of(() ->
                tool.signcert(file("ca.jks"), "capass", "ca", file("index.xml"), file("ann.csr"), null, "enduser", 0)));
        assertFails("Unknown usage string: \"superuser\"", of(() ->
                tool.generate(file("v.jks"), "pass", "v", "CN=V", "superuser", 1, 30)));
        assertFails("Unknown usage string: \"superuser\"", of(() ->
                tool.signcert(file("ca.jks"), "capass", "ca", file("index.xml"), file("ann.csr"), null, "superuser", 30)));
        // The refused calls must create neither the new keystore nor the index file.
        assertFalse(new File(file("v.jks")).exists());
        assertFalse(new File(file("index.xml")).exists());
    }

    @Test
    public void revokingASerialThatTheIndexDoesNotHoldFails() {
        signedReply();
        // Serial 7 was never issued; the failure's text must contain "not found", and the next
        // line shows that it is a NoSuchElementException.
        assertFails("not found", of(() -> new Keytool().revoke(file("index.xml"), 7)));
        assertFails("NoSuchElementException", of(() -> new Keytool().revoke(file("index.xml"), 7)));
    }

    @Test
    public void aReplyWhoseKeyDoesNotMatchTheKeystoreIsRefused() throws Exception {
        signedReply();
        // other.jks holds a different ann key with the same name, so the reply signed for user.jks
        // must not fit it.
        genkey("other.jks", "otherpass", "ann", "Ann Lee", "enduser");
        byte[] before = Files.readAllBytes(Paths.get(file("other.jks")));
        assertFails("Certificate reply does not match public key in keystore.", of(() ->
                new Keytool().importTo(file("other.jks"), "otherpass", "ann", file("ann.cert"))));
        // The refused import must leave the keystore file byte for byte as it was.
        assertArrayEquals(before, Files.readAllBytes(Paths.get(file("other.jks"))));
    }

    @Test
    public void aCsrThatFailsVerificationIsRefused() throws Exception {
        caAndRequest();
        String pem = new String(Files.readAllBytes(Paths.get(file("ann.csr"))));
        // Removes the PEM armour lines and all whitespace, so only the Base64 of the DER request
        // is left to decode.
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(body);
        der[der.length - 1] ^= 1; // the last byte of the signature
        Files.write(Paths.get(file("bad.csr")), ("-----BEGIN CERTIFICATE REQUEST-----\n"
                + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE REQUEST-----\n").getBytes());
        Keytool tool = new Keytool();
        assertFails("Failed to verify CSR", of(() -> tool.showcsr(file("bad.csr"))));
        assertFails("Failed to verify CSR", of(() ->
                tool.signcert(file("ca.jks"), "capass", "ca", file("index.xml"), file("bad.csr"), null, "enduser", 30)));
        // The refused signing must not write the default output file for bad.csr.
        assertFalse(new File(file("bad.cert")).exists());
    }
}
