package fi.valleza.grid.security.keytool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.X509KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Java based keytool for creating keys and signing certificates. Also can
 * import and export keys and certificates. Uses Bouncy Castle cryptographic
 * package.
 */
public class Keytool {

    //enums for different usages
    enum Usage { SERVER, DEVELOPER, ADMIN, TIMESTAMP };

    public static final String CUSTOMER_OID = "1.3.6.1.4.1.28645.1.1.100.1"; // OID "".1.1.100.1: customer
    public static final String CLIENTS_OID = "1.3.6.1.4.1.28645.1.1.100.2";  // OID "".1.1.100.2: number of clients

    private static String driver =  "org.postgresql.Driver";

    private static final String DEFAULT_KEYSTORE = "keystore";
    private static final String DEFAULT_ALIAS = "mykey";
    private static final String DEFAULT_INDEX = "index.xml";
    protected static final int DEFAULT_VALIDITY = 365;
    private static final int DEFAULT_KEYSIZE  = 2048;
    private static final String SERVER_KS_PASS = "<SERVER_KEYSTORE_PASSWORD>";
    private static final String SERVER_TSA_KS_PASS = "<SERVER_TSA_KEYSTORE_PASSWORD>";
    private static final String ADMINCA_KS_PASS = "<ADMINCA_KEYSTORE_PASSWORD>";

    /** reader of the password prompts when there is no console */
    private static BufferedReader stdin;

    /** debug-level: 0: no output, 1: info, 2: debug */
    private static int debug = 1;


    /**
     * Generates new key in given keystore with given password.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the key
     * @param dn DN (subject) of the key
     * @param usage Usage of the key (possible values "developer", "server",
     *          "admin", or "timestamp").
     * @param serial serial number of the key
     * @param validity validity time of the key in days
     * @throws Exception if fails
     */

    public void generate(String keystore, String storepass, String alias,
            String dn, String usage, long serial, int validity) throws Exception {
        generate(keystore, storepass, alias, dn, usage, serial, validity, DEFAULT_KEYSIZE);
    }

    public void generate(String keystore, String storepass, String alias,
            String dn, String usage, long serial, int validity, int keysize) throws Exception {

        if (keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if (storepass == null)  {
            throw new Exception("Password for the keystore must be given.");
        }
        if (alias == null) {
            throw new Exception("Alias must be given.");
        }
        if (dn == null || dn.equals("")) {
            throw new Exception("Invalid subject DN specified.");
        }
        // A serial below 1 is raised to 1. The command line defaults serial to -1, so genkey
        // without --serial always gives serial 1.
        if (serial < 1) {
            serial = 1;
        }
        if (validity < 1) {
            throw new Exception("Validity time must be at least 1 day.");
        }

        if (dn.contains("<") || dn.contains(">")) {
            throw new Exception("Invalid characters in DN");
        }

        Usage pusage = parseUsage(usage);
        int usagebits = getUsageBits(pusage);


        // Adding the provider again when it is already installed has no effect, so calling this in
        // every method is harmless.
        Security.addProvider(new BouncyCastleProvider());

        X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();

        //initialise key pair
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(keysize);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();


        //set some parameters for the new key
        boolean isCA = false;
        // Only admin keys are marked as CAs through BasicConstraints. Admin usage also gets
        // keyCertSign and cRLSign in getUsageBits.
        if (pusage == Usage.ADMIN) {
            isCA = true;
            debug("isCA");
        }

        X509KeyUsage keyUsage = new X509KeyUsage(usagebits);
        // KeyUsage and ExtendedKeyUsage are marked critical, so verifiers that do not accept the
        // listed purposes must reject the certificate. BasicConstraints and the key identifiers
        // are non-critical.
        certificateGenerator.addExtension(X509Extensions.KeyUsage, true, keyUsage);

        Vector purposes = getKeyPurposeIds(pusage);
        // Admin usage returns no purposes, so admin certificates carry no ExtendedKeyUsage
        // extension at all.
        if (purposes != null) {
            ExtendedKeyUsage extKeyUsage = new ExtendedKeyUsage(purposes);
            certificateGenerator.addExtension(X509Extensions.ExtendedKeyUsage, true, extKeyUsage);
        }

        BasicConstraints bc = new BasicConstraints(isCA);
        certificateGenerator.addExtension(X509Extensions.BasicConstraints, false, bc);

        SubjectKeyIdentifierStructure skis = new SubjectKeyIdentifierStructure(
                keyPair.getPublic());
        certificateGenerator.addExtension(X509Extensions.SubjectKeyIdentifier, false, skis);

        // The certificate is self-signed, so the authority key identifier comes from the same
        // public key as the subject key identifier.
        AuthorityKeyIdentifierStructure akis = new AuthorityKeyIdentifierStructure(keyPair.getPublic());
        certificateGenerator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, akis);


        certificateGenerator.setSerialNumber(BigInteger.valueOf(serial));
        X500Principal x509name = new X500Principal(dn);
        // Issuer and subject are the same DN because generate makes a self-signed certificate.
        certificateGenerator.setIssuerDN(x509name);
        certificateGenerator.setSubjectDN(x509name);
        Calendar notAfterDate = Calendar.getInstance();
        notAfterDate.add(Calendar.DAY_OF_YEAR, validity);
        certificateGenerator.setNotAfter(notAfterDate.getTime());
        certificateGenerator.setNotBefore(Calendar.getInstance().getTime());

        certificateGenerator.setSignatureAlgorithm("SHA256withRSA");

        certificateGenerator.setPublicKey(keyPair.getPublic());

        X509Certificate certificate = certificateGenerator.generate(keyPair.getPrivate(), "BC");
        debug("Generated key = \n" + certificate);

        debug("Subject = " + x509name.getName());

        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream ksFile = null;
        // An existing keystore is loaded first so its other entries survive. The whole store is
        // then written back, and an entry with the same alias is replaced.
        if ((new File(keystore)).exists()) {
            ksFile = new FileInputStream(keystore);
            ks.load(ksFile, storepass.toCharArray());
            ksFile.close();
        } else {
            ks.load(null, null);
        }

        ks.setKeyEntry(alias, keyPair.getPrivate(), storepass.toCharArray(),
                new Certificate[]{certificate});

        FileOutputStream fos = new FileOutputStream(keystore);
        ks.store(fos, storepass.toCharArray());
        fos.close();

        info("Key generated and stored into \"" + keystore + "\" with alias \"" + alias + "\"");

    }

    /**
     * Show key/certificate under the given alias in the given keystore.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the key/cert to show.
     * @throws Exception if fails
     */
    public void showcert(String keystore, String storepass,
            String alias) throws Exception {

        if (keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if (storepass == null)  {
            throw new Exception("Password for the keystore must be given.");
        }
        if (alias == null) {
            throw new Exception("Alias must be given.");
        }

        FileInputStream fis = new FileInputStream(keystore);
        KeyStore ks = KeyStore.getInstance("JKS");

        ks.load(fis, storepass.toCharArray());

        fis.close();

        Certificate[] certchain = ks.getCertificateChain(alias);
        if (certchain == null) {
            throw new Exception("Certificate chain with given alias not found in keystore");
        }

        for (int i=0; i<certchain.length; i++) {
            Certificate c = certchain[i];
            System.out.println(c);
        }
    }

    /**
     * print info of the given CSR
     * 
     * @param file filename of the CSR file to print
     * @throws Exception if fails
     */
    public void showcsr(String file) throws Exception {
        if (file == null)  {
            throw new Exception("File must be given");
        }
        Security.addProvider(new BouncyCastleProvider());
        FileReader fr = new FileReader(file);
        PEMReader pr = new PEMReader(fr);
        Object o = pr.readObject();
        pr.close();


        if (o instanceof PKCS10CertificationRequest) {
            PKCS10CertificationRequest r = (PKCS10CertificationRequest) o;
            // The CSR must pass its own signature check before its subject is printed, so a
            // corrupted request is rejected.
            boolean b = r.verify();
            if (!b) {
                throw new Exception("Failed to verify CSR");
            }
            CertificationRequestInfo cri = r.getCertificationRequestInfo();
            System.out.println("Key Subject = " + cri.getSubject());
        } else {
            throw new Exception("Unable to show CSR");
        }
    }

    /**
     * Signs the given CSR file and writes the signed certificate.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the signing key
     * @param indexFile index file
     * @param file filename of the CSR file to sign 
     * @param certfile filename to write the issued key, null means a value
     *     based on the filename of the CSR
     * @param usage Usage of the key (possible values "developer", "server",
     *          "admin", or "timestamp").
     * @param validity The validity time of the certificate in days
     * @throws Exception if fails
     */
    public void signcert(String keystore, String storepass, String alias,
            String indexFile, String file, String certfile, String usage, int validity)
            throws Exception {
        signcert(keystore, storepass, alias, indexFile, file, certfile, usage, validity, null, null);
    }

    /**
     * Signs the given CSR file and writes the signed certificate.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the signing key
     * @param indexFile index file
     * @param file filename of the CSR file to sign 
     * @param certfile filename to write the issued key, null means a value
     *     based on the filename of the CSR
     * @param usage Usage of the key (possible values "developer", "server",
     *          "admin", or "timestamp").
     * @param validity The validity time of the certificate in days
     * @param customer Customer of the Project, default = null
     * @param clients  Number of client licenses, default = null 
     * @throws Exception if fails
     */
    public void signcert(String keystore, String storepass, String alias,
            String indexFile, String file, String certfile, String usage, int validity,
            String customer, String clients)
            throws Exception {

        if (validity < 1) {
            throw new Exception("Validity time must be at least 1 day.");
        }
        // Both dates are taken from the current clock at signing time. notAfter is exactly
        // validity days later, so 30 gives a certificate valid for 30×24 hours from now.
        Date notBefore = Calendar.getInstance().getTime();

        Calendar notAfterDate = Calendar.getInstance();
        notAfterDate.add(Calendar.DAY_OF_YEAR, validity);
        Date notAfter = notAfterDate.getTime();
        signcert(keystore, storepass, alias, indexFile, file, certfile, usage, notBefore, notAfter, customer, clients);
    }

    /**
     * Signs the given CSR file and writes the signed certificate.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the signing key
     * @param indexFile index file
     * @param file filename of the CSR file to sign 
     * @param certfile filename to write the issued key, null means a value
     *     based on the filename of the CSR
     * @param usage Usage of the key (possible values "developer", "server",
     *          "admin", or "timestamp").
     * @param notBefore The start time of the certificate validity
     * @param notAfter The expiration time of the certificate
     * @throws Exception if fails
     */
    public void signcert(String keystore, String storepass, String alias,
            String indexFile, String file, String certfile, String usage, 
            Date notBefore, Date notAfter)
            throws Exception {
        signcert(keystore, storepass, alias, indexFile, file, certfile, usage, notBefore, notAfter, null, null);
    }

    /**
     * Signs the given CSR file and writes the signed certificate.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the signing key
     * @param indexFile index file
     * @param file filename of the CSR file to sign 
     * @param certfile filename to write the issued key, null means a value
     *     based on the filename of the CSR
     * @param usage Usage of the key (possible values "developer", "server",
     *          "admin", or "timestamp").
     * @param notBefore The start time of the certificate validity
     * @param notAfter The expiration time of the certificate
     * @param customer Customer of the Project, default = null
     * @param clients  Number of client licenses, default = null 
     * @throws Exception if fails
     */
    public void signcert(String keystore, String storepass, String alias,
            String indexFile, String file, String certfile, String usage, 
            Date notBefore, Date notAfter,
            String customer, String clients)
            throws Exception {

        if (keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if (storepass == null)  {
            throw new Exception("Password for the keystore must be given.");
        }
        if (indexFile == null) {
            throw new Exception("Index must be specified");
        }
        if (file == null) {
            throw new Exception("File must be specified.");
        }
        if (certfile == null)  {
            // Default output name: "req.csr" becomes "req.cert", while "req.pem" becomes
            // "req.pem.cert".
            if (file.endsWith(".csr")) {
                certfile = file.substring(0, file.length()-4);
            } else {
                certfile = file;
            }
            certfile = certfile + ".cert";
        }

        // Empty strings from the command line or GUI are treated as not given, so no empty
        // extension is written.
        if (clients != null && clients.equals("")) {
            clients = null;
        }
        if (customer != null && customer.equals("")) {
            customer = null;
        }

        Usage pusage = parseUsage(usage);
        int usagebits = getUsageBits(pusage);

        //set some parameters for the new key
        boolean isCA = false;
        if (pusage == Usage.ADMIN) {
            isCA = true;
            debug("isCA");
        }
        // Customer and client-count extensions go only into admin (CA) certificates. For every
        // other usage they are dropped here, even when given.
        if (pusage != Usage.ADMIN) {
            clients  = null;
            customer = null;
        }
        // The client count is stored as the raw bytes of the string, not as a number. Parsing it
        // here only rejects non-numeric input such as "ten".
        if (clients != null) {
            try {
                // only validates that the value is numeric
                Integer.parseInt(clients);
            } catch (Exception e) {
                throw new Exception("Max Clients must be numeric.");
            }
        }

        Security.addProvider(new BouncyCastleProvider());

        FileReader fr = new FileReader(file);
        PEMReader pr = new PEMReader(fr);
        Object o;
        try {
            o = pr.readObject();
        } finally {
            pr.close();
        }

        Index index = new Index();
        index.load(indexFile); 

        // If the file holds something other than a CSR, nothing is signed and the index, already
        // loaded, is not changed.
        if (o instanceof PKCS10CertificationRequest) {
            PKCS10CertificationRequest r = (PKCS10CertificationRequest) o;
            boolean b = r.verify();
            if (!b) {
                throw new Exception("Failed to verify CSR");
            }
            CertificationRequestInfo cri = r.getCertificationRequestInfo();
            String subjectDN = cri.getSubject().toString();
            info("Subject = " + subjectDN);

            //load keystore
            debug("loading signer keystore");
            FileInputStream fis = new FileInputStream(keystore);
            KeyStore sks = KeyStore.getInstance("JKS");
            sks.load(fis, storepass.toCharArray());
            fis.close();

            // With no alias given, the first alias in the keystore's enumeration signs. Which
            // alias that is depends on the keystore and is only predictable when it holds a single
            // entry.
            if (alias == null || alias.equals("")) {
                Enumeration<String> aliases = sks.aliases();
                alias = aliases.nextElement();
            }

            Certificate[] signerCertChain
                = sks.getCertificateChain(alias);
            if (signerCertChain == null) {
                throw new Exception("No certificate chain found for alias " + alias);
            }
            // The first element of the signer's chain is the signer's own certificate. Its subject
            // becomes the issuer DN, and its key feeds the authority key identifier.
            X509Certificate signerCert = (X509Certificate)signerCertChain[0];
            String signerDN = signerCert.getSubjectX500Principal().getName();
            debug("Issuer = " + signerDN);

            PrivateKey signerKey = (PrivateKey)sks.getKey(alias, storepass.toCharArray());
            if (signerKey == null) {
                throw new Exception("No private key for alias " + alias);
            }

            //generate new serial
            long serial = index.newData(CertificateInfo.Status.VERIFIED,
                    notBefore.getTime(), notAfter.getTime(), subjectDN);
            info("serial = " + serial);
            //save index
            index.save(indexFile);


            //create certificate to sign          
            X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();

            //key usage

            X509KeyUsage keyUsage = new X509KeyUsage(usagebits);
            certificateGenerator.addExtension(X509Extensions.KeyUsage, true, keyUsage);

            //get key purpose from usage
            Vector purposes = getKeyPurposeIds(pusage);
            if (purposes != null) {
                ExtendedKeyUsage extKeyUsage = new ExtendedKeyUsage(purposes);
                certificateGenerator.addExtension(X509Extensions.ExtendedKeyUsage, true, extKeyUsage);
            }

            BasicConstraints bc = new BasicConstraints(isCA);
            certificateGenerator.addExtension(X509Extensions.BasicConstraints, false, bc);

            SubjectKeyIdentifierStructure skis = new SubjectKeyIdentifierStructure(
                    r.getPublicKey());
            certificateGenerator.addExtension(X509Extensions.SubjectKeyIdentifier, false, skis);

            AuthorityKeyIdentifierStructure akis = new AuthorityKeyIdentifierStructure(signerCert.getPublicKey());
            certificateGenerator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, akis);

            //custom extensions
            if (customer != null) {
                // The custom extensions hold the plain string bytes, not DER-encoded content, and
                // are non-critical. Readers must decode them the same way.
                certificateGenerator.addExtension(CUSTOMER_OID, false, customer.getBytes());
            }
            if (clients != null) {
                certificateGenerator.addExtension(CLIENTS_OID, false, clients.getBytes());
            }

            certificateGenerator.setSerialNumber(BigInteger.valueOf(serial));
            X500Principal issuerxp = new X500Principal(signerDN);
            X500Principal subjectxp = new X500Principal(subjectDN);
            certificateGenerator.setIssuerDN(issuerxp);
            certificateGenerator.setSubjectDN(subjectxp);
            certificateGenerator.setNotAfter(notAfter);
            certificateGenerator.setNotBefore(notBefore);

            certificateGenerator.setSignatureAlgorithm("SHA256withRSA");

            certificateGenerator.setPublicKey(r.getPublicKey());

            //sign cert 
            X509Certificate certificate = certificateGenerator.generate(signerKey, "BC");

            debug("Signed key = " + certificate);

            FileWriter fw = new FileWriter(certfile);
            PEMWriter pw = new PEMWriter(fw);
            pw.writeObject(certificate);
            // The issued certificate is written first and the signer's whole chain follows, so the
            // output file is a complete chain from the new certificate upward.
            for (int i=0; i<signerCertChain.length; i++) {
                pw.writeObject(signerCertChain[i]);
            }
            pw.close();
            fw.close();
        } else {
            throw new Exception("No certificate request found in " + file);
        }
        info("Signed key stored into \"" + certfile + "\"");
    }

    /**
     * Generate Signing Request (CSR) for alias in keystore.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the requested key
     * @param file filename to write the CSR to
     * @throws Exception if fails
     */
    public void gencsr(String keystore, String storepass, String alias,
            String file)
            throws Exception {

        if(keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if(storepass == null) {
            throw new Exception("Password for the keystore must be given.");
        }
        if(alias == null) {
            throw new Exception("Alias must be given.");
        }
        if(file == null) {
            throw new Exception("File must be given.");
        }

        Security.addProvider(new BouncyCastleProvider());

        char pass[] = storepass.toCharArray();

        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream fis = new FileInputStream(keystore);
        ks.load(fis, pass);
        fis.close();

        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        if (cert == null) {
            throw new Exception("No key found with alias " + alias);
        }

        PrivateKey key = (PrivateKey)ks.getKey(alias, pass);
        if (key == null) {
            throw new Exception("Given alias does not have a key.");
        }

        X509Name xn = new X509Name(cert.getSubjectX500Principal().getName());

        // The CSR reuses the subject and public key of the alias's current certificate and is
        // signed with its private key. No attributes are added.
        PKCS10CertificationRequest r 
        = new PKCS10CertificationRequest("SHA256withRSA", xn
                , cert.getPublicKey(), null, key);
        FileWriter fw = new FileWriter(file);
        PEMWriter pw = new PEMWriter(fw);
        pw.writeObject(r);
        pw.close();
        fw.close();
        info("Signing Request created and store into \"" + file + "\"");
    }

    /**
     * revoke key.
     * 
     * @param indexFile index file
     * @param serial of the certificate to revoke
     * @throws Exception if fails
     */
    public void revoke(String indexFile, long serial) throws Exception {

        if (indexFile == null) {
            throw new Exception("Index must be given.");
        }
        if (serial < 1) {
            throw new Exception("Serial must be given.");
        }

        Index index = new Index();
        index.load(indexFile);
        index.revoke(serial);
        index.save(indexFile);
    }

    /**
     * generate CRL (certificate revokation list) from the index file.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the signing key
     * @param indexFile index file
     * @param file filename to write the CRL to
     * @throws Exception if fails
     */
    @SuppressWarnings("deprecation")
    public void gencrl(String keystore, String storepass, String alias,
            String indexFile,
            String file)
            throws Exception {

        if (keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if (storepass == null)  {
            throw new Exception("Password for the keystore must be given.");
        }
        if (alias == null) {
            throw new Exception("Alias must be given.");
        }
        if (indexFile == null) {
            throw new Exception("Index must be given.");
        }
        if (file == null) {
            throw new Exception("File must be given.");
        }


        Security.addProvider(new BouncyCastleProvider());

        Index index = new Index();
        index.load(indexFile);

        FileInputStream fis = new FileInputStream(keystore);
        KeyStore sks = KeyStore.getInstance("JKS");
        sks.load(fis, storepass.toCharArray());
        fis.close();

        X509Certificate signerCert = (X509Certificate) sks.getCertificate(alias);
        if (signerCert == null) {
            throw new Exception("No key found with alias " + alias);
        }
        Certificate[] certchain = sks.getCertificateChain(alias);

        PrivateKey signerKey = (PrivateKey)sks.getKey(alias, storepass.toCharArray());
        if (signerKey == null) {
            throw new Exception("Given alias does not have a key.");
        }

        // The index is written back unchanged here, before the CRL is built.
        index.save(indexFile);

        X509V2CRLGenerator crlgen = new X509V2CRLGenerator();

        crlgen.setIssuerDN(signerCert.getSubjectX500Principal());


        // Every revoked entry in the index goes into the CRL with its recorded revoke time and
        // reason. An empty list still produces a valid, empty CRL.
        List<CertificateInfo> rl = index.getRevokedCerts();
        Iterator<CertificateInfo> it = rl.iterator();
        while (it.hasNext()) {
            CertificateInfo revoked = it.next();
            crlgen.addCRLEntry(BigInteger.valueOf(revoked.getSerial()), 
                    new Date(revoked.getRevokeTime()),
                    revoked.getRevokeReason());

        }

        long now = System.currentTimeMillis();
        crlgen.setThisUpdate(new Date(now));
        // The next update is 24 hours after this one, which is 86,400,000 ms. A CRL file older
        // than a day is stale to a verifier, so gencrl has to be rerun at least daily.
        crlgen.setNextUpdate(new Date(now + (3600*24*1000))); //24 h

        crlgen.setSignatureAlgorithm("SHA256withRSA");

        X509CRL crl = crlgen.generate(signerKey, "BC");


        FileWriter fw = new FileWriter(file);
        PEMWriter pw = new PEMWriter(fw);
        pw.writeObject(crl);
        // The signer's chain follows the CRL in the same PEM file so readers can verify the CRL
        // signature. An alias with no chain makes this loop fail.
        for (int i=0; i<certchain.length; i++) {
            pw.writeObject(certchain[i]);
        }
        pw.close();
        fw.close();
    }

    /**
     * export a key or a certificate to file.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the key to export
     * @param type type of the export, values "key", "cert" or "chain"
     * @param file filename to write the key/cert to
     * @param skipcert boolean value for skipping the root certificate (in case of self signed certificates)
     * @throws Exception if fails
     */
    public void export(String keystore, String storepass, String alias,
            String type,
            String file,
            boolean skipcert)
                    throws Exception {

        if (keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if (storepass == null)  {
            throw new Exception("Password for the keystore must be given.");
        }
        if (alias == null) {
            throw new Exception("Alias must be given.");
        }
        if (file == null) {
            throw new Exception("File must be given.");
        }
        if (type == null) {
            throw new Exception("Type must be given, key, cert or certchain");
        }
        
       
         
        FileInputStream fis = new FileInputStream(keystore);
        KeyStore ks = KeyStore.getInstance("JKS");

        ks.load(fis, storepass.toCharArray());

        fis.close();

        Object[] o = null;

        int skip = 0;
        boolean written = false;
        if (type.equals("key")) {
            PrivateKey key = (PrivateKey)ks.getKey(alias, storepass.toCharArray());
            if (key == null) {
                throw new Exception("Key with given alias not found in keystore");

            } 
            o = new Object[1];
            o[0] = key;
        } else if (type.equals("cert") || type.equals("public")) {
            Certificate cert = ks.getCertificate(alias);
            if (cert == null) {
                throw new Exception("Certificate with given alias not found in keystore");
            }
            o = new Object[1];
            o[0] = cert;
        } else if (type.equals("certchain") || type.equals("chain")) {
            Certificate[] certchain = ks.getCertificateChain(alias);
            if (certchain == null) {
                throw new Exception("Certificate chain with given alias not found in keystore");
            }
            if (skipcert) {
                // skipcert drops the first element of the chain, which is the alias's own
                // certificate. The remaining length-1 certificates are written.
                o = new Object[certchain.length - 1];
                System.arraycopy(certchain, 1, o, 0, certchain.length-1);
            } else {
                o = certchain;
            }
        } else if (type.equals("cpenc")) {
            Certificate[] chain = ks.getCertificateChain(alias);
            if (chain == null) {
                throw new Exception("Certificate chain with given alias not found in keystore");
            }
            Vector<Certificate> certList = new Vector<Certificate>();
            for (int i=0; i<chain.length; i++) {
                certList.add(chain[i]);
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath certPath = cf.generateCertPath(certList);

            byte[] bytes = certPath.getEncoded();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();

            written = true;

        } else {
            throw new Exception("Unknown type to export.");
        }

        // cpenc writes its binary CertPath encoding directly, so the PEM writer is skipped. For
        // every other type the objects in o are written as PEM.
        if (!written) {
            FileWriter fw = new FileWriter(file);
            PEMWriter pw = new PEMWriter(fw);
            for (int i=skip; i<o.length; i++) {
                debug("endoding " + o[i]);
                pw.writeObject(o[i]);
            }
            pw.close();
            fw.close();
        }
    }

    /**
     * import a key or a certificate from file to a keystore.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the key to import
     * @param file filename to read the key/cert from
     * @throws Exception if fails
     */
    @SuppressWarnings("deprecation")
    public void importTo(String keystore, String storepass, String alias,
            String file)
                    throws Exception {

        if (keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if (storepass == null)  {
            throw new Exception("Password for the keystore must be given.");
        }
        if (alias == null) {
            throw new Exception("Alias must be given.");
        }
        if (file == null) {
            throw new Exception("File must be given.");
        }

        Security.addProvider(new BouncyCastleProvider());

        KeyStore ks = KeyStore.getInstance("JKS");
        // A missing keystore file is not an error here. An empty store is created and written out
        // at the end.
        try {
            FileInputStream fis = new FileInputStream(keystore);
            ks.load(fis, storepass.toCharArray());
            fis.close();
        } catch (java.io.FileNotFoundException fnfe) {
            //creating
            ks.load(null, null);
        }

        //we need to get existing key and cert chain in store so we can compare with the new one.
        FileReader fr = new FileReader(file);
        PEMReader pr = new PEMReader(fr);
        // The existing key for the alias is taken first. A key pair found in the PEM file replaces
        // it, so importing only a certificate reply keeps the stored private key.
        java.security.Key key = ks.getKey(alias, storepass.toCharArray());
        Certificate[] chain = ks.getCertificateChain(alias);
        Vector<X509Certificate> chainVector = null;
        Object o;
        // PEM objects other than certificates and key pairs are skipped. Certificates keep their
        // file order, so the file must list the end-entity certificate first.
        while ((o = pr.readObject()) != null) {
            if (o instanceof X509Certificate) {
                if (chainVector == null) {
                    chainVector = new Vector<X509Certificate>();
                }
                X509Certificate certificate = (X509Certificate) o;

                chainVector.add( certificate );
            } else if (o instanceof KeyPair) {
                key =  ((KeyPair)o).getPrivate();
            }
        }
        pr.close();
        fr.close();

        Certificate[] newChain = null;
        if (chainVector != null) {
            int i = 0;
            newChain = new Certificate[chainVector.size()];
            Iterator<X509Certificate> it = chainVector.iterator();
            while (it.hasNext()) {
                newChain[i] = it.next();
                i++;
            }
        }

        if (newChain != null) {

            // The reply is checked only when the alias already has a chain. Its first certificate
            // must carry the same RSA or DSA public key as the stored one, and mixed or other key
            // types always count as a mismatch.
            if (chain != null) {
                // Verify if the public key in reply and in keystore match
                boolean match = false;
                java.security.PublicKey pk = chain[0].getPublicKey();
                java.security.PublicKey newpk = newChain[0].getPublicKey();
                if (pk instanceof java.security.interfaces.RSAPublicKey
                        && newpk instanceof java.security.interfaces.RSAPublicKey) {
                    java.math.BigInteger pe
                    = ((java.security.interfaces.RSAPublicKey)pk).getPublicExponent();
                    java.math.BigInteger newpe
                    = ((java.security.interfaces.RSAPublicKey)newpk).getPublicExponent();
                    java.math.BigInteger modulus
                    = ((java.security.interfaces.RSAPublicKey)pk).getModulus();
                    java.math.BigInteger newmodulus
                    = ((java.security.interfaces.RSAPublicKey)newpk).getModulus();
                    if (pe.equals(newpe) && modulus.equals(newmodulus)) {
                        match = true;
                    }

                } else  if (pk instanceof java.security.interfaces.DSAPublicKey
                        && newpk instanceof java.security.interfaces.DSAPublicKey) {
                    java.security.interfaces.DSAPublicKey dpk
                    = (java.security.interfaces.DSAPublicKey)pk;
                    java.security.interfaces.DSAPublicKey newdpk
                    = (java.security.interfaces.DSAPublicKey)newpk;
                    java.math.BigInteger y = dpk.getY();
                    java.math.BigInteger newy = newdpk.getY();
                    java.math.BigInteger g = dpk.getParams().getG();
                    java.math.BigInteger newg = newdpk.getParams().getG();
                    java.math.BigInteger p = dpk.getParams().getP();
                    java.math.BigInteger newp = newdpk.getParams().getP();
                    java.math.BigInteger q = dpk.getParams().getQ();
                    java.math.BigInteger newq = newdpk.getParams().getQ();
                    if (y.equals(newy) && g.equals(newg) && p.equals(newp) && q.equals(newq)) {
                        match = true;
                    }
                }

                if (!match) {
                    throw new Exception("Certificate reply does not match public key in keystore.");
                }
            }
        }


        if (newChain != null) {
            chain = newChain;
        }

        // Without any private key the entry becomes a trusted-certificate entry, and only the
        // first certificate of the chain is kept.
        if (key == null) {
            // Add the certificate
            ks.setCertificateEntry(alias, chain[0]);
        } else {
            // Add the key entry
            ks.setKeyEntry(alias, key, storepass.toCharArray(), chain);
        }


        FileOutputStream fos = new FileOutputStream(keystore);
        ks.store(fos, storepass.toCharArray());
        fos.close();

    }

    public void dbexport(String dburl, String file, String cn) throws Exception {

        // An empty or missing CN defaults to "server", both for export and for import.
        if (cn == null || cn.equals("")) {
            cn = "server";
        }


        Class.forName(driver).newInstance();
        Connection connection = DriverManager.getConnection(dburl);
        connection.setAutoCommit(false);

        String sql = "select certificate from certificates where cn=?";
        PreparedStatement ps = connection.prepareStatement(sql);
        ps.setString(1, cn);
        ResultSet rs = ps.executeQuery();
        // Each row writes to the same file, so with several matching rows only the last
        // certificate remains. With no row, no file is written.
        while (rs.next()) {
            byte[] cert = rs.getBytes("certificate");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(cert);
            fos.close();
        }
        connection.commit();
        ps.close();
        connection.close();
    }

    /**
     * import a key or certificate to database.
     * 
     * @param dburl database url (jdbc)
     * @param file filename to read the key/cert from
     * @param cn CN of the certificate, default value "server"
     * @throws Exception if fails
     */
    public void dbimport(String dburl, String file, String cn) throws Exception {

        if (cn == null || cn.equals("")) {
            cn = "server";
        }


        //read certificate
        FileInputStream fis = new FileInputStream(file);
        //TODO check length overrun
        int l = fis.available();
        byte[] certificate = new byte[l];
        // The file is read in one call sized by available(), and the byte count read is only
        // logged.
        int rcount = fis.read(certificate, 0, l);
        fis.close();
        debug("certificate read from " + file + ", " + rcount + " bytes");

        //import to database
        Class.forName(driver).newInstance();
        Connection connection = DriverManager.getConnection(dburl);
        connection.setAutoCommit(false);

        //select count
        String selectsql = "Select count(*) from certificates where cn=?";
        PreparedStatement ps = connection.prepareStatement(selectsql);
        ps.setString(1, cn);
        ResultSet rs = ps.executeQuery();
        int count = 0;
        // The counts are summed to decide between insert and update, so an existing row for the CN
        // is overwritten instead of duplicated.
        while (rs.next()) {
            count += rs.getInt(1);
        }
        String sql;
        if (count == 0) {
            // Imported server certificates are stored as trusted but not visible, while user cert
            // paths below are stored as both trusted and visible.
            sql = "insert into certificates (certificate, cn, istrusted, isvisible) values (?,?,'true','false')";
        } else {
            sql = "update certificates set certificate=?,istrusted='true',isvisible='false' where cn=?";
        }

        debug("dbimport SQL = " + sql);

        ps = connection.prepareStatement(sql);
        ps.setBytes(1, certificate);
        ps.setString(2, cn);

        int rows = ps.executeUpdate();
        debug("updated/inserted " + rows + " row(s)");
        connection.commit();
        ps.close();
        connection.close();
    }


    public void dbimportUserCertPath(String dburl,
            String file)
            throws Exception {
        Security.addProvider(new BouncyCastleProvider());

        FileReader fr = new FileReader(file);
        PEMReader pr = new PEMReader(fr);
        Object o;
        String subjectDN = null;
        Vector<X509Certificate> list = new Vector<X509Certificate>();
        while ((o = pr.readObject()) != null) {
            if (o instanceof X509Certificate) {
                X509Certificate cert = (X509Certificate) o;
                // The row is keyed by the subject of the first certificate in the file, so the
                // end-entity certificate must come first.
                if (subjectDN == null) {
                    subjectDN = cert.getSubjectX500Principal().getName();
                }
                list.add(cert);
            }
        }
        pr.close();
        fr.close();

        debug("subjectDN = " + subjectDN);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        CertPath cp = cf.generateCertPath(list);

        //import to database
        Class.forName(driver).newInstance();
        Connection connection = DriverManager.getConnection(dburl);
        connection.setAutoCommit(false);

        //select count
        String selectsql = "Select count(*) from usercertificates where dn=?";
        PreparedStatement ps = connection.prepareStatement(selectsql);
        ps.setString(1, subjectDN);
        ResultSet rs = ps.executeQuery();
        int count = 0;
        while (rs.next()) {
            count += rs.getInt(1);
        }
        String sql;
        if (count == 0) {
            sql = "insert into usercertificates (certificate, dn, istrusted, isvisible) values (?,?,'true','true')";
        } else {
            sql = "update usercertificates set certificate=?,istrusted='true',isvisible='true' where dn=?";
        }

        debug("dbimport SQL = " + sql);

        ps = connection.prepareStatement(sql);
        // The whole chain is stored as one CertPath encoding, not as separate certificates.
        ps.setBytes(1, cp.getEncoded());
        ps.setString(2, subjectDN);

        int rows = ps.executeUpdate();
        debug("updated/inserted " + rows + " row(s)");
        connection.commit();
        ps.close();
        connection.close();
    }




    /**
     * list contents of index.
     * 
     * @param indexFile index file
     * @throws Exception if fails
     */
    public void list(String indexFile) throws Exception {

        if (indexFile == null) {
            throw new Exception("Index must be given.");
        }

        Index index = new Index();
        index.load(indexFile);
        List<CertificateInfo> v = index.getAll();
        Iterator<CertificateInfo> it = v.iterator();
        while (it.hasNext()) {
            CertificateInfo ci = it.next();
            System.out.println(ci);
        }
    }

    /**
     * sign a file.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the signing key
     * @param file filename of the file to sign 
     * @param output filename of the output, null means a value based on
     *      the filename of the input
     * @param encode encode the binary input file to ascii base64, default false
     * @throws Exception if fails
     */

    public void signFile(String keystore, String storepass, String alias,
            String file, String output,
            boolean encode)
                    throws Exception {

        if (keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if (storepass == null)  {
            throw new Exception("Password for the keystore must be given.");
        }
        if (alias == null) {
            throw new Exception("Alias must be given.");
        }
        if (file == null) {
            throw new Exception("File must be specified.");
        }
        if (output == null) {
             output = file + ".signed";
        }

        FileInputStream fis = new FileInputStream(file);
        FileOutputStream fos = new FileOutputStream(output);
        try {
            signData(keystore, storepass, alias, fis, fos, encode);
        } catch (Exception e) {
            // nothing half-written is left behind
            fis.close();
            fos.close();
            new File(output).delete();
            throw e;
        }

        fis.close();
        fos.close();




    }

    /**
     * sign the data and write the signed data.
     * 
     * @param keystore keystore name
     * @param storepass password of the keystore
     * @param alias alias of the signing key
     * @param input InputStream to read the data
     * @param output OutputStream to store the signed data
     * @param encodeOutput encode the output to ascii base64, default false
     * @throws Exception if fails
     */
    public void signData(String keystore, String storepass, String alias,
            InputStream input, OutputStream output,
            boolean encodeOutput)
                    throws Exception {
        debug("signData...");
        // The buffer is sized from what the stream reports as available right now. The same buffer
        // holds the data that is signed and later written out.
        byte[] buf = new byte[input.available()];


        FileInputStream fis = new FileInputStream(keystore);
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(fis, storepass.toCharArray());
        fis.close();


        PrivateKey pk = (PrivateKey) ks.getKey(alias, storepass.toCharArray());


        Certificate[] chain = ks.getCertificateChain(alias);


        // File signatures use SHA1withRSA, while certificates, CSRs and CRLs in this class use
        // SHA256withRSA. Whatever verifies these files must expect SHA1withRSA.
        String algorithm = "SHA1withRSA";
        Signature sig = Signature.getInstance(algorithm);
        sig.initSign(pk);

        Base64 encoder = new Base64();

        int r;
        while ((r = input.read(buf, 0, buf.length)) > 0) {
            sig.update(buf, 0, r);
        }

        if (encodeOutput) {
            byte[] encoded = encoder.encode(buf);
            int pos = 0;
            // Wraps the encoded data at 64 characters per line. For example, 150 encoded chars
            // become lines of 64, 64 and 22.
            while (pos<encoded.length) {
                int len = encoded.length - pos;
                if (len > 64) {
                    len = 64;
                }
                output.write(encoded, pos, len);
                pos += len;
                output.write('\n');
            }
        } else {
            output.write(buf, 0, buf.length);
        }
        buf = new byte[1024];

        // Signed output layout: the data (raw, or base64 at 64 chars per line), a "----- signature
        // -----" line, the base64 signature at 64 chars per line, a "----- end signature -----"
        // line, then the signer's chain as PEM.
        buf = "----- signature -----\n".getBytes();
        output.write(buf, 0, buf.length);

        byte[] signature = sig.sign();

        // For a 2048-bit RSA key the signature is 256 bytes, which is 344 base64 chars. The loop
        // below writes that as five 64-char lines plus one 24-char line, each ending in '\n'.
        byte[] encoded = encoder.encode(signature);
        int pos = 0;
        while (pos<encoded.length) {
            int len = encoded.length - pos;
            if (len > 64) {
                len = 64;
            }
            output.write(encoded, pos, len);
            pos += len;
            output.write('\n');
        }

        buf = "----- end signature -----\n".getBytes();
        output.write(buf, 0, buf.length);

        // The PEM writer wraps the caller's stream, so closing it also closes output. signFile's
        // later close of fos then closes a stream that is already closed.
        PEMWriter pw = new PEMWriter(new OutputStreamWriter(output));
        for (int i=0; i<chain.length; i++) {
            pw.writeObject(chain[i]);
        }

        pw.close();

    }


    /* 
     * send key to the server
     * 
     * @param keystore keystore name
     * @param alias the alias to use
     * @param password the password used to protect the keystore
     * @param serverHost the host name of the server
     * @param serverPort the port the server is listening to
     * @throws Exception if fails 
     */
    public void sendKeyToServer(String keystore, String alias, String password,
            String serverHost, int serverPort)
                    throws Exception {
    	
    	// The manager class is looked up and called only through reflection, so this class
    	// compiles without it. Every way of failing to reach it ends as the same "needs
    	// valleza.jar" message, except when init itself throws.
    	Class<?> gmf = null;
    	try { //call valleza manager
    		gmf = Class.forName("fi.valleza.user.VallezaManagerFactory");
    		if (gmf==null) {
    			return;
    		}
    		Method getManager = gmf.getMethod("getVallezaManager");
    		Object gmObject = getManager.invoke(null);
    		if (gmObject == null) {
    			throw new Exception("sendKeyToServer needs valleza.jar");
    		}
    		
    		// This lookup must match the manager's init signature exactly: four Strings, an int,
    		// two Strings, two ints, then two Strings. The invoke below passes the keystore,
    		// alias, password, host, port, the temp directory, "log", 1, 1, "OFF" and "SEVERE" in
    		// that order.
    		Method init = gmObject.getClass().getMethod("init", String.class, String.class, String.class, 
    				String.class, int.class, String.class, String.class, int.class, int.class, String.class, String.class);
    		if (init == null) {
    			throw new Exception("sendKeyToServer needs valleza.jar");
    		}
    		init.setAccessible(true);
    		Object result = init.invoke(gmObject, keystore, alias, password, serverHost, serverPort, System.getProperty("java.io.tmpdir"),
        			"log", 1, 1, "OFF", "SEVERE");
    		Integer status = (Integer) result;
    		// The manager's init returns an integer status, and both 0 and -105 count as success.
    		// Any other value falls through to build an error message from describeStatusCode.
    		if (status==-105 || status==0) { //OK
    			return;
    		}
    		
    		
    		
    		
            String errormsg = "";
    		//describeStatusCode
    		Method getSupport = gmObject.getClass().getMethod("support");
    		if (getSupport != null) {
    			getSupport.setAccessible(true);
    			Object support = getSupport.invoke(gmObject);
    			if (support != null) {
    				Method describeStatusCode = support.getClass().getMethod("describeStatusCode", int.class);
    				if (describeStatusCode != null) {
    					describeStatusCode.setAccessible(true);
    					errormsg = (String) describeStatusCode.invoke(support, status);
    				}
    			}
    		}
            throw new Exception("Error in sending key to the server, errorcode: "
                    + status
                    + ", errormsg='" + errormsg + "'");    		
    		
    	} catch(ClassNotFoundException cnfe) {
    		throw new Exception("sendKeyToServer needs valleza.jar");
    	} catch (InvocationTargetException ite) {
    		Throwable cause = ite.getCause();
    		throw new Exception("Error in using valleza.jar: " + cause + " at " + Arrays.toString(cause.getStackTrace()));
    	} catch (Exception e) {
    		throw e;
    	} catch (Throwable t) {
    		throw new Exception("sendKeyToServer needs valleza.jar");
    	}
    	
    	
    }

    /**
     * change the password for a key entry.
     * 
     * @param keystore keystore name
     * @param alias alias of the key to change the password
     * @param oldpass old password of the keystore
     * @param newpass new password of the keystore
     * @throws Exception if fails
     */
    public void passwd(String keystore, String alias, String oldpass, String newpass)
            throws Exception {
        if (keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if (alias == null) {
            throw new Exception("Alias must be given.");
        }
        if (oldpass == null) {
            throw new Exception("Old Password for the keystore must be given.");
        }
        if (newpass == null) {
            throw new Exception("New Password must be given.");
        }


        FileInputStream fis = new FileInputStream(keystore);
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(fis, oldpass.toCharArray());
        fis.close();

        // The old password must unlock both the store and the key, so a key protected by a
        // different password cannot be changed here.
        Key key = ks.getKey(alias, oldpass.toCharArray());
        Certificate[] chain = ks.getCertificateChain(alias);

        if (key == null || chain == null) {
            throw new Exception("No key found for given alias: " + alias);
        }

        // The key entry is re-protected with the new password and the store is saved with it as
        // well, so both passwords change together. Other key entries keep their old key passwords.
        ks.setKeyEntry(alias, key, newpass.toCharArray(), chain);

        FileOutputStream fos = new FileOutputStream(keystore);
        ks.store(fos, newpass.toCharArray());
        fos.close();

    }

    public void printInfo(String keystore, String password)
            throws Exception {
        if (keystore == null) {
            throw new Exception("Keystore name must be given.");
        }
        if (password == null)  {
            throw new Exception("Password for the keystore must be given.");
        }

        FileInputStream fis = new FileInputStream(keystore);
        KeyStore ks = KeyStore.getInstance("JKS");

        ks.load(fis, password.toCharArray());

        fis.close();

        System.out.println("");
        System.out.println("Keystore type: " + ks.getType());
        System.out.println("Keystore provider: " + ks.getProvider());
        System.out.println("");


        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            System.out.println("Alias: " + alias);
            Certificate[] chain = ks.getCertificateChain(alias);


            // Trusted-certificate entries have no chain, so their single certificate is shown as a
            // chain of length 1.
            if (chain == null) {            	
                Certificate cert = ks.getCertificate(alias);
                chain = new Certificate[1];
                chain[0]=cert;	
            }

            //print some info
            System.out.println("Chain length: " + chain.length);
            for (int i=0; i<chain.length; i++) {
                System.out.println("Key["+i+"]:");

                X509Certificate x509 = (X509Certificate) chain[i];
                System.out.println(" Owner: " + x509.getSubjectDN());
                System.out.println(" Issuer: " + x509.getIssuerDN());
                System.out.println(" Serial number: " + x509.getSerialNumber());
                System.out.println(" Valid from: " + x509.getNotBefore() + " until: " + x509.getNotAfter());
                // getKeyUsage gives nine flags in the standard order, digitalSignature first and
                // decipherOnly last. A certificate without the extension gives null, shown as no bits.
                boolean[] keyUsage = x509.getKeyUsage();
                if (keyUsage == null) {
                    keyUsage = new boolean[9];
                }

                Vector<String> kuv = new Vector<String>();
                if (keyUsage[0]) {
                    kuv.add("digitalSignature");
                }
                if (keyUsage[1]) {
                    kuv.add("nonRepudiation");
                }
                if (keyUsage[2]) {
                    kuv.add("keyEncipherment");
                }
                if (keyUsage[3]) {
                    kuv.add("dataEncipherment");
                }
                if (keyUsage[4]) {
                    kuv.add("keyAgreement");
                }
                if (keyUsage[5]) {
                    kuv.add("keyCertSign");
                }
                if (keyUsage[6]) {
                    kuv.add("cRLSign");
                }
                if (keyUsage[7]) {
                    kuv.add("encipherOnly");
                }
                if (keyUsage[8]) {
                    kuv.add("decipherOnly");
                }
                System.out.println(" Key Usage bits: " + kuv);

                Vector<String> ekuv = new Vector<String>();

                List<String> ekus = x509.getExtendedKeyUsage();
                if (ekus != null) {
                    Iterator<String> it = ekus.iterator();
                    while (it.hasNext()) {

                        String u = it.next();
                        // Known extended key usage OIDs are shown by name, and any other OID is
                        // printed as it is.
                        if (u.equals("1.3.6.1.5.5.7.3.3")) {
                            ekuv.add("id_kp_codeSigning");
                        } else if (u.equals("1.3.6.1.5.5.7.3.4")) {
                            ekuv.add("id_kp_emailProtection");
                        } else if (u.equals("1.3.6.1.5.5.7.3.8")) {
                            ekuv.add("id_kp_timeStamping");
                        } else if (u.equals("1.3.6.1.5.5.7.3.2")) {
                            ekuv.add("id_kp_clientAuth");
                        } else {
                            ekuv.add(u);
                        }
                    }
                }
                if (ekuv.size() > 0) {
                    System.out.println(" Extended Key Usages: " + ekuv);
                }
                // Key length is read as the RSA modulus size, so 2048 is printed for the default
                // key size; other keys have no such line.
                if (x509.getPublicKey() instanceof RSAPublicKey) {
                    RSAPublicKey rsakey = (RSAPublicKey)
                    x509.getPublicKey();
                    int keyLength = rsakey.getModulus().bitLength();
                    System.out.println(" Key length: " + keyLength + " bits");
                }
                System.out.println(" Signing algorithm: " + x509.getSigAlgName());
            }
            System.out.println("");
        }
    }



    /**
     * Main method of the program
     * 
     * @param args command line arguments
     */
    public static void main(String[] args) {
        String command = null;
        boolean help = false;

        if (args.length < 1) {
            help = true;
        }
        String keystore = DEFAULT_KEYSTORE;
        String storepass = null;
        String newpass = null;
        String file = null;
        String output = null;
        String alias = DEFAULT_ALIAS;
        long serial = -1;
        String cn = null;
        String dn = null;
        String index = DEFAULT_INDEX;
        String usage = null;
        int validity = DEFAULT_VALIDITY;
        String notBeforeStr = null;
        String notAfterStr = null;

        String type = null;
        String dburl = null;
        String customer = null;
        String clients = null;
        boolean skipcert = false;

        int port = 25001;
        String host = null;
        
        int keysize = DEFAULT_KEYSIZE;

        // Every argument, including the first, is also checked as an option. Options that take a
        // value advance i past it, so a value is never read as an option.
        for (int i=0; i<args.length; i++) {
            if (i == 0) {
                command = args[i];
                if (command.equals("-h") || command.equals("--help")) {
                    command = null;
                    help = true;
                }
            }
            if (args[i].equals("--debug")) {
                debug = 2;
            } else if (args[i].equals("--quiet")) {
                debug = 0;
            } else if (args[i].equals("--keystore")) {
                i++;
                keystore = args[i];
            } else if (args[i].equals("--file")) {
                i++;
                file = args[i];
            } else if (args[i].equals("--certfile") || args[i].equals("--output")) {
                i++;
                output = args[i];
            } else if (args[i].equals("--alias")) {
                i++;
                alias = args[i];
            } else if (args[i].equals("--storepass")) {
                i++;
                storepass = args[i];
            } else if (args[i].equals("--newpass")) {
                i++;
                newpass = args[i];
            } else if (args[i].equals("--serverpass")) {
                //use the default password
                storepass = SERVER_KS_PASS;
            } else if (args[i].equals("--servertsapass")) {
                //use the default password
                storepass = SERVER_TSA_KS_PASS;
            } else if (args[i].equals("--admincapass")) {
                //use the default password
                storepass = ADMINCA_KS_PASS;
            } else if (args[i].equals("--serial")) {
                i++;
                serial = Long.parseLong(args[i]);
            } else if (args[i].equals("--cn")) {
                i++;
                cn = args[i];
            } else if (args[i].equals("--dn")) {
                i++;
                dn = args[i];
            } else if (args[i].equals("--index")) {
                i++;
                index = args[i];
            } else if (args[i].equals("--usage")) {
                i++;
                usage = args[i];
            } else if (args[i].equals("--validity")) {
                i++;
                validity = Integer.parseInt(args[i]);
            } else if (args[i].equals("--notafter")) {
                i++;
                notAfterStr = args[i];
            } else if (args[i].equals("--notbefore")) {
                i++;
                notBeforeStr = args[i];
            } else if (args[i].equals("--type")) {
                i++;
                type = args[i];
            } else if (args[i].equals("--dburl")) {
                i++;
                dburl = args[i];
            } else if (args[i].equals("--customer")) {
                i++;
                customer = args[i];
            } else if (args[i].equals("--clients")) {
                i++;
                clients = args[i];
            } else if (args[i].equals("--jdbcdriver")) {
                i++;
                // The JDBC driver class is static, so this choice affects every database command
                // in the run.
                driver = args[i];
            } else if (args[i].equals("--skipcert") || args[i].equals("--skip")) {
                skipcert = true;
            } else if (args[i].equals("--server")) {
                i++;
                host = args[i];
            } else if (args[i].equals("--port")) {
                i++;
                port = Integer.parseInt(args[i]);
            } else if (args[i].equals("--keysize")) {
                i++;
                keysize = Integer.parseInt(args[i]);

            }
        }

        debug("Hello");

        debug("command = " + command);

        debug("keystore = " + keystore);
        // Passwords are logged only as masked text, never in clear.
        debug("storepass = " + (storepass == null ? null : "********"));
        debug("newpass = " + (newpass == null ? null : "********"));
        debug("alias = " + alias);
        debug("file = " + file);
        debug("output = " + output); 
        debug("serial = " + serial);

        debug("dn = " + dn);
        debug("cn = " + cn);
        debug("index = " + index);
        debug("usage = " + usage);
        debug("validity = " + validity);
        debug("dburl = " + dburl);


        debug("skipcert = " + skipcert);

        if (command != null) {

            Keytool tool = new Keytool();
            try {
                if (command.equals("genkey")) {
                    // Mismatched entries make askNewPass return null, and generate then fails with
                    // "Password for the keystore must be given."
                    if (keystore != null && storepass == null) {
                        storepass = askNewPass();
                    }

                    // A bare --cn is turned into a DN holding only that CN, while --dn, when
                    // given, takes priority.
                    if (dn == null && cn != null) {
                        dn = "CN=" + cn;
                    }
                    tool.generate(keystore, storepass, alias, dn, usage, serial, validity, keysize);

                } else if (command.equals("signcert") || command.equals("signkey")) {

                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }
                    Date notBefore = null;
                    Date notAfter = null;
                    // Dates must look like 2024-01-31T12:00:00EET, with a time-zone name or offset
                    // right after the seconds and no separator.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
                    if (notBeforeStr != null) {
                        notBefore = df.parse(notBeforeStr);
                    }
                    if (notAfterStr != null) { 
                        notAfter = df.parse(notAfterStr);
                    }
                    // Explicit dates are used only when both --notbefore and --notafter are given.
                    // Otherwise the certificate starts now and lasts --validity days, which
                    // defaults to 365.
                    if (notBefore != null && notAfter != null) {

                        tool.signcert(
                                keystore,
                                storepass,
                                alias,
                                index,
                                file,
                                output,
                                usage,
                                notBefore,
                                notAfter,
                                customer,
                                clients);

                    } else {

                        tool.signcert(
                                keystore,
                                storepass,
                                alias,
                                index,
                                file,
                                output,
                                usage,
                                validity,
                                customer,
                                clients);
                    }
                } else if (command.equals("certreq") || command.equals("signreq")) {

                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }
                    tool.gencsr(keystore, storepass, alias, file);
                } else if (command.equals("revoke")) {

                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }

                    // revoke marks the serial in the index and saves it, and then a new CRL is
                    // generated at once. A serial below 1, including the default -1, stops before
                    // anything is changed.
                    tool.revoke(index, serial);
                    tool.gencrl(keystore, storepass, alias, index, file);
                } else if (command.equals("gencrl")) {

                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }

                    tool.gencrl(keystore, storepass, alias, index, file);
                } else if (command.equals("export")) {

                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }
                    tool.export(keystore, storepass, alias, type, file, skipcert);
                } else if (command.equals("import")) {

                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }
                    tool.importTo(keystore, storepass, alias, file);
                } else if (command.equals("dbexport")) {
                    tool.dbexport(dburl, file, cn);
                } else if (command.equals("dbimport")) { 
                    tool.dbimport(dburl, file, cn);
                } else if (command.equals("dbimportucp")) {
                    tool.dbimportUserCertPath(dburl, file);

                } else if (command.equals("list")) {

                    tool.list(index);
                } else if (command.equals("showcert") || command.equals("showid")) {

                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }

                    tool.showcert(keystore, storepass, alias);
                } else if (command.equals("showcsr")) {

                    tool.showcsr(file);
                } else if (command.equals("signlicense")) {

                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }

                    tool.signFile(keystore, storepass, alias, file, output, false);
                } else if (command.equals("signadminca")) {

                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }
                    tool.signFile(keystore, storepass, alias, file, output, true);
                } else if (command.equals("passwd")) {
                    if (keystore != null) {
                        if (storepass == null) {
                            storepass = askPass();
                        }
                        if (newpass == null) {
                            newpass = askNewPass();
                        }
                    }
                    tool.passwd(keystore, alias, storepass, newpass);
                } else if (command.equals("oldgui")) {
                    KeytoolGui.main(new String[0]);
                } else if (command.equals("oldadmingui")) {
                    KeytoolGui.main(new String[]{"admin"});
                } else if (command.equals("gui")) {
                    DeveloperWizard.main(new String[0]);
                } else if (command.equals("admingui")) {
                    AdminWizard.main(new String[0]);
                } else if (command.equals("sendkeytoserver")) {
                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }
                    tool.sendKeyToServer(keystore, alias, storepass, host, port);
                } else if (command.equals("info")) {
                    if (keystore != null && storepass == null) {
                        storepass = askPass();
                    }
                    tool.printInfo(keystore, storepass);

                } else {
                    System.err.println("Keytool: Unknown command.");
                    help  = true;
                }
            } catch (Exception e) {
                // Any failure prints the exception and stack trace and ends the process with
                // status 1.
                System.err.println("Keytool: Operation failed: " 
                        + e + ", " + Arrays.toString(e.getStackTrace()));
                System.exit(1);
            }
        }
        // Help is printed after an unknown command as well as when asked for or when no arguments
        // are given.
        if (help) {
            printHelp();
        }

        debug("Done.");
    }


    /**
     * ask password from the user.
     * 
     * @return password
     */
    public static String askPass() {
        return askPass(null);
    }

    /**
     * ask password from the user.
     * 
     * @param hint Extra string before password
     * @return password
     */
    public static String askPass(String hint) {
        String str = "Enter ";
        if (hint != null) {
            str += hint + " ";
        }
        str += "password: ";
        String p = null;

        /** Java6 code begin*/
        try {
            // System.console is reached through reflection so that passwords are read without echo
            // where a console exists. When it is null, as with redirected input, the call throws
            // and the code falls back to a plain, echoed stdin read.
            Method getConsole = System.class.getMethod("console", (Class[]) null);
            Object con = getConsole.invoke(null, (Object[]) null);
            Method readPassword = con.getClass().getMethod("readPassword", new Class[]{String.class, Object[].class});
            char[] pwd = (char[]) readPassword.invoke(con, str, null);
            if (pwd != null) {
                p = new String(pwd);
            }
        } catch (Exception nsme) {
            /** Java6 code end*/

            System.out.print(str);
            // One reader serves every prompt, so a second prompt gets the next line of piped input.
            if (stdin == null) {
                stdin = new BufferedReader(new InputStreamReader(System.in));
            }
            try {
                p = stdin.readLine();
            } catch (Exception e) {
                System.err.println("Exception while reading password: " + e);
                System.exit(1);
            }
            // End of input at the prompt gives null, and the process exits instead of continuing
            // without a password.
            if (p == null) {
                System.err.println("null password.");
                System.exit(1);
            }
        }

        return p;
    }


    /**
     * ask password from the user multiple times for double checking
     * 
     * @return password
     */
    public static String askNewPass() {
        String pass1 = askPass("new");
        String pass2 = askPass("again new");
        // Returns null when the two entries differ. Callers pass that on, and the later null check
        // rejects it.
        if (pass1.equals(pass2)) {
            return pass1;
        }
        System.out.println("Passwords did not match!");
        return null;
    }

    /**
     * log str to the user
     * @param str the string to log
     */
    public static void info(String str) {
        debug(1, str);
    }

    /**
     * print debug output
     * @param str the debug string
     */
    public static void debug(String str) {
        debug(2, "D: " + str);
    }

    /**
     * print debug output with debug level
     * @param level debug level
     * @param str the debug string
     */
    public static void debug(int level, String str) {
        // Level 0 prints nothing, 1 prints info, and 2 prints info and debug. info uses level 1
        // and debug uses level 2 with a "D: " prefix.
        if(debug >= level) {
            System.out.println(str);
        }
    }

    /**
     * @param level set debug level
     * 
     */
    public static void setDebug(int level) {
        debug = level;
    }	


    /**
     * print command-line help
     */
    public static void printHelp() {
        System.out.println("Keytool usage:");
        System.out.println("java -jar keytool.jar command [options]");
        System.out.println("");
        System.out.println("Commands:");
        System.out.println("genkey --keystore <keystore> --cn <Common Name>|--dn <Dintinguished Name> --usage <admin|enduser|server|timestamp> [--alias <alias>] [--serial <serial>] [--validity <validity>] [--storepass <password>]");
        System.out.println("signkey --keystore <keystore> --file <srfile> --usage <admin|enduser|server|timestamp> [--output <output>] [--validity <days>] [--alias <alias>] [--storepass <password>]");
        System.out.println("signreq --keystore <keystore> --file <csrfile> [--alias <alias>] [--storepass <password>]");
        System.out.println("revoke --keystore <keystore> --serial <serial> --file <crlfile> [--index <indexfile>] [--alias <alias>] [--storepass <password>]");
        System.out.println("gencrl --keystore <keystore> --file <crlfile> [--storepass <password>]");
        System.out.println("export --keystore <keystore> --type <key|public|chain> --file <exportfile> [--skip] [--alias <alias>] [--storepass <password>]");
        System.out.println("import --keystore <keystore> --file <importfile> [--alias <alias>] [--storepass <password>]");
        System.out.println("dbexport --dburl <dburl> --file <exportfile> --cn <cn>");
        System.out.println("dbimport --dburl <dburl> --file <importfile> --cn <cn>");
        System.out.println("dbimportucp --dburl <dburl> --file <importfile>");
        System.out.println("sendkeytoserver --keystore <keystore> --alias <alias> --server <serverip> [--port <serverport>] [--storepass <password>] ");
        System.out.println("list [--index <indexfile>]");
        System.out.println("showcert --keystore <keystore> [--alias <alias>] [--storepass <password>]");
        System.out.println("passwd --keystore <keystore> --alias <alias> [--storepass <old password>] [--newpass <new password>]");
        System.out.println("info --keystore <keystore> [--storepass <password>]");
        System.out.println("oldgui");
        System.out.println("oldadmingui");
        System.out.println("gui");
        System.out.println("admingui");
    }

    private Usage parseUsage(String usage) throws Exception {
        if (usage == null) {
            throw new Exception("Usage must be specified.");
        }
        Usage rusage;
        if (usage.equals("server")) {
            rusage = Usage.SERVER;
        } else if (usage.equals("developer") || usage.equals("enduser")) {
            rusage = Usage.DEVELOPER;
        } else if (usage.equals("admin")) {
            rusage = Usage.ADMIN;
        } else if (usage.equals("timestamp")) {
            rusage = Usage.TIMESTAMP;
        } else {
            throw new Exception("Unknown usage string: \"" + usage + "\". Possible values are: server, enduser, admin, timestamp");
        }
        return rusage;
    }

    private int getUsageBits(Usage usage) {
        int usagebits;
        switch (usage) {
            case SERVER:
                // The KeyUsage constants are separate single bits, so adding them gives the same
                // result as OR-ing them together.
                usagebits = X509KeyUsage.digitalSignature 
                + X509KeyUsage.keyEncipherment;
                break;
            case DEVELOPER:
                usagebits = X509KeyUsage.digitalSignature 
                + X509KeyUsage.dataEncipherment;
                break;
            case ADMIN:
                usagebits = X509KeyUsage.digitalSignature
                + X509KeyUsage.keyCertSign
                + X509KeyUsage.cRLSign;
                break;
            case TIMESTAMP:
                usagebits = X509KeyUsage.digitalSignature;
                break;
            default:
                usagebits = 0;
                break;
        }

        return usagebits;
    }

    /**
     * Returns null for admin, and callers then omit the ExtendedKeyUsage extension. Developer keys
     * get code signing, email protection and client authentication.
     */
    private Vector<KeyPurposeId> getKeyPurposeIds(Usage usage) {
        Vector<KeyPurposeId> v = null;
        switch (usage) {
            case SERVER:
                v = new Vector<KeyPurposeId>();
                v.add(KeyPurposeId.id_kp_serverAuth);
                break;
            case DEVELOPER:
                v = new Vector<KeyPurposeId>();
                v.add(KeyPurposeId.id_kp_codeSigning);
                v.add(KeyPurposeId.id_kp_emailProtection);
                v.add(KeyPurposeId.id_kp_clientAuth);
                break;
            case TIMESTAMP:
                v = new Vector<KeyPurposeId>();
                v.add(KeyPurposeId.id_kp_timeStamping);
                break;
            default:
            	break;
        }

        return v;
    }


}
