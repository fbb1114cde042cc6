/*
 * Checks the command line's database jobs against a live PostgreSQL database named by DBURL. Each
 * test opens its own connection and empties both tables first, so counts start at zero. The
 * connection is closed after the test. Certificates are made with the command line in the test's
 * folder, imported, then read back with plain JDBC and compared byte for byte with the files.
 */
package fi.valleza.grid.security.keytool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * dbimport, dbexport and dbimportucp against PostgreSQL with the shipped schema. KEYTOOL_DBURL
 * names the database; .ci/run sets it up.
 */
public class DatabaseTest extends CliTestBase {

    /**
     * The environment variable wins when it is set. Otherwise the local keytool database is used,
     * with user and password keytool.
     */
    private static final String DBURL = System.getenv().getOrDefault("KEYTOOL_DBURL",
            "jdbc:postgresql://localhost/keytool?user=keytool&password=keytool");

    private Connection db;

    @Before
    public void emptyTables() throws Exception {
        db = DriverManager.getConnection(DBURL);
        // The tables are emptied before each test, not after. A failed run therefore leaves its
        // rows in place, and the next test still starts empty.
        try (Statement s = db.createStatement()) {
            s.executeUpdate("delete from certificates");
            s.executeUpdate("delete from usercertificates");
        }
    }

    @After
    public void close() throws Exception {
        db.close();
    }

    private String exportCert(String cn) {
        // Each call makes its own keystore named after cn, with cn also as the common name and
        // with server usage. It exports the bare certificate to cn.cert and returns that path.
        genkey(cn + ".jks", "pass", cn, cn, "server");
        run("export", "--keystore", file(cn + ".jks"), "--storepass", "pass", "--alias", cn,
                "--type", "cert", "--file", file(cn + ".cert"));
        return file(cn + ".cert");
    }

    private static byte[] bytes(String file) throws Exception {
        return Files.readAllBytes(Paths.get(file));
    }

    /** The one row of a table for a key, as certificate, istrusted and isvisible. */
    private Object[] row(String table, String column, String key) throws Exception {
        // The table and column names are joined into the SQL text, and only the key is bound as a
        // parameter. Callers pass fixed names.
        try (PreparedStatement ps = db.prepareStatement(
                "select certificate, istrusted, isvisible from " + table + " where " + column + " = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // Exactly one row must match. No row fails with the key in the message, and a
                // second row fails the assertFalse.
                assertTrue("no row for " + key, rs.next());
                Object[] row = {rs.getBytes(1), rs.getBoolean(2), rs.getBoolean(3)};
                assertFalse(rs.next());
                return row;
            }
        }
    }

    private int count(String table) throws Exception {
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("select count(*) from " + table)) {
            // count(*) always returns a single row, so next is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void dbimportInsertsARowForTheCnAndUpdatesItOnTheNextImport() throws Exception {
        String first = exportCert("node1");
        String second = exportCert("node2");
        // The first import inserts a row under cn node, with istrusted true and isvisible false.
        run("dbimport", "--dburl", DBURL, "--file", first, "--cn", "node");
        Object[] row = row("certificates", "cn", "node");
        assertArrayEquals(bytes(first), (byte[]) row[0]);
        assertEquals(true, row[1]);
        assertEquals(false, row[2]);

        // Importing again under the same cn replaces the certificate bytes instead of adding a
        // second row.
        run("dbimport", "--dburl", DBURL, "--file", second, "--cn", "node");
        assertArrayEquals(bytes(second), (byte[]) row("certificates", "cn", "node")[0]);
        assertEquals(1, count("certificates"));
    }

    @Test
    public void dbexportWritesTheImportedBytesBackAndBothDefaultToServer() throws Exception {
        String cert = exportCert("node1");
        // Without --cn the row is stored under cn server. row() fails if it is missing, and
        // dbexport without --cn reads it back.
        run("dbimport", "--dburl", DBURL, "--file", cert);
        row("certificates", "cn", "server");
        run("dbexport", "--dburl", DBURL, "--file", file("back.cert"));
        assertArrayEquals(bytes(cert), bytes(file("back.cert")));

        run("dbimport", "--dburl", DBURL, "--file", exportCert("node2"), "--cn", "node2");
        run("dbexport", "--dburl", DBURL, "--file", file("node2.back"), "--cn", "node2");
        assertArrayEquals(bytes(file("node2.cert")), bytes(file("node2.back")));
    }

    @Test
    public void dbimportucpStoresTheChainAsACertPathUnderTheSubjectDn() throws Exception {
        genkey("ca.jks", "capass", "ca", "Test CA", "admin");
        // --dn gives a full subject, and the usercertificates row is keyed by it exactly.
        run("genkey", "--keystore", file("u.jks"), "--storepass", "upass", "--alias", "u",
                "--dn", "CN=Ann Lee,O=Valleza", "--usage", "enduser", "--keysize", "1024");
        run("signreq", "--keystore", file("u.jks"), "--storepass", "upass", "--alias", "u", "--file", file("u.csr"));
        // signkey uses ca.jks with alias ca and password capass. The genkey above must therefore
        // create that file with that password.
        signkey("u.csr", "enduser", "--output", file("u.cert"));

        run("dbimportucp", "--dburl", DBURL, "--file", file("u.cert"));
        Object[] row = row("usercertificates", "dn", "CN=Ann Lee,O=Valleza");
        // The stored bytes must parse as an X.509 CertPath in its default encoding. Its
        // certificates must equal those of u.cert, in file order.
        CertPath path = CertificateFactory.getInstance("X.509")
                .generateCertPath(new ByteArrayInputStream((byte[]) row[0]));
        assertEquals(certs(file("u.cert")), path.getCertificates());
        assertEquals(true, row[1]);
        // Unlike dbimport, dbimportucp stores the row with isvisible true.
        assertEquals(true, row[2]);
        assertEquals(1, count("usercertificates"));
    }
}
