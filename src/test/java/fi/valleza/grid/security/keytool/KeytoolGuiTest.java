/*
 * Drives the keytool window as a user would, on the Swing event thread, and then checks the
 * keystores, CSR and certificate files it writes. Each test starts the window with or without the
 * "admin" argument. It then follows a fixed order: create or open a keystore through the file
 * chooser and the password frame, pick a tab and an alias, press the action button, and read the
 * result message. Windows opened by one test are disposed after it, so the next test's lookups by
 * label or type find only its own frames. Two tests close the password frame instead of answering
 * it and check what stays in effect.
 */
package fi.valleza.grid.security.keytool;

import static fi.valleza.grid.security.keytool.Gui.approve;
import static fi.valleza.grid.security.keytool.Gui.button;
import static fi.valleza.grid.security.keytool.Gui.chooser;
import static fi.valleza.grid.security.keytool.Gui.click;
import static fi.valleza.grid.security.keytool.Gui.field;
import static fi.valleza.grid.security.keytool.Gui.message;
import static fi.valleza.grid.security.keytool.Gui.onEdt;
import static fi.valleza.grid.security.keytool.Gui.select;
import static fi.valleza.grid.security.keytool.Gui.showing;
import static fi.valleza.grid.security.keytool.Gui.type;
import static fi.valleza.grid.security.keytool.Gui.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.junit.After;
import org.junit.Test;

/**
 * The jobs of oldgui and oldadmingui (KeytoolGui), driven as a user does.
 */
public class KeytoolGuiTest extends CliTestBase {

    /**
     * Runs after each test, even a failed one, so frames from this test cannot match the field,
     * button or chooser lookups of the next test.
     */
    @After
    public void closeWindows() throws Exception {
        Gui.disposeAll();
    }

    /**
     * KeytoolGui.main builds Swing components, so it is run on the event thread; the null return
     * only satisfies the callable that onEdt takes.
     */
    private static void start(String... args) throws Exception {
        onEdt(() -> {
            KeytoolGui.main(args);
            return null;
        });
    }

    /** Picks the file in the chooser that is showing and presses its approve button. */
    private static void choose(String title, File f, String approve) throws Exception {
        JFileChooser c = chooser(title);
        select(c, f);
        approve(c, approve);
    }

    /** Opens a keystore through Browse and the password frame. */
    private void open(String keystore, String pass) throws Exception {
        // Each step depends on the one before: the chooser appears only after Browse, and the
        // password frame only after Open.
        click("Browse");
        choose(null, new File(file(keystore)), "Open");
        type(field("Keystore Password:"), pass);
        click("OK");
        JTextComponent name = field("Keystore:");
        // Clicking OK does not open the store at once, so this waits until the "Keystore:" field
        // shows the chosen path; the lambda gives null while it differs.
        waitFor("the keystore to open", () -> file(keystore).equals(name.getText()) ? true : null);
    }

    private static void tab(String title) throws Exception {
        onEdt(() -> {
            // Takes the first showing tabbed pane, because the predicate accepts any, and selects
            // the tab by its title.
            JTabbedPane tabs = showing(JTabbedPane.class, t -> true);
            tabs.setSelectedIndex(tabs.indexOfTab(title));
            return null;
        });
    }

    /**
     * JList.class can only be named as a raw type, so the raw-type warning is suppressed here.
     */
    @SuppressWarnings("rawtypes")
    private static void selectAlias(String alias) throws Exception {
        onEdt(() -> {
            // Selects the list entry equal to the alias; the true argument also scrolls the list
            // to it.
            showing(JList.class, l -> true).setSelectedValue(alias, true);
            return null;
        });
    }

    /** Create New, then the password frame. */
    private void createKeystore() throws Exception {
        click("Create New");
        // The chooser is found by this exact title, so the title must match the one the window
        // shows for Create New.
        choose("Please select the destination directory and name for the certificate keystore",
                new File(file("gui.jks")), "Save");
        type(field("Keystore Password:"), "guipass");
        click("OK");
    }

    @Test
    public void createANewKeystoreAndGenerateACertificate() throws Exception {
        start();
        createKeystore();
        type(field("Alias: "), "node1");
        type(field("Common Name: "), "Node One");
        click("Generate Certificate");
        assertEquals("Certificate generated and stored into \"" + file("gui.jks") + "\" with alias \"node1\"",
                message());
        X509Certificate c = (X509Certificate) load(file("gui.jks"), "guipass").getCertificate("node1");
        assertEquals("CN=Node One", c.getSubjectX500Principal().getName());
        // The three extended key usages of a default (non-admin) certificate, in the order they
        // are stored.
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.3", "1.3.6.1.5.5.7.3.4", "1.3.6.1.5.5.7.3.2"),
                c.getExtendedKeyUsage());
    }

    @Test
    public void closingThePasswordFrameOfAnotherKeystoreKeepsTheOpenOne() throws Exception {
        genkey("user.jks", "userpass", "ann", "Ann Lee", "enduser");
        genkey("other.jks", "userpass", "bob", "Bob Day", "enduser");
        start();
        open("user.jks", "userpass");
        click("Browse");
        choose(null, new File(file("other.jks")), "Open");
        // The password frame is reached through its own field, because the test has no other
        // handle on that window.
        Window pwFrame = SwingUtilities.getWindowAncestor(field("Keystore Password:"));
        onEdt(() -> {
            // Sending WINDOW_CLOSING acts like the title-bar close button, not like OK or Cancel.
            pwFrame.dispatchEvent(new WindowEvent(pwFrame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // The lambda returns the frame, a non-null value, only once it is no longer showing.
        waitFor("the password frame to close", () -> pwFrame.isShowing() ? null : pwFrame);
        type(field("Alias: "), "node1");
        type(field("Common Name: "), "Node One");
        // The keystore opened before must stay the target, so generation writes to user.jks; the
        // next two asserts check that other.jks gains no entry.
        click("Generate Certificate");
        assertEquals("Certificate generated and stored into \"" + file("user.jks") + "\" with alias \"node1\"",
                message());
        assertTrue(load(file("user.jks"), "userpass").containsAlias("node1"));
        assertFalse(load(file("other.jks"), "userpass").containsAlias("node1"));
    }

    @Test
    public void closingThePasswordFrameOfANewKeystoreLeavesGenerateOff() throws Exception {
        start();
        click("Create New");
        choose("Please select the destination directory and name for the certificate keystore",
                new File(file("gui.jks")), "Save");
        Window pwFrame = SwingUtilities.getWindowAncestor(field("Keystore Password:"));
        onEdt(() -> {
            pwFrame.dispatchEvent(new WindowEvent(pwFrame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        waitFor("the password frame to close", () -> pwFrame.isShowing() ? null : pwFrame);
        AbstractButton generate = button("Generate Certificate");
        // The enabled state is read on the event thread; with no password given for the new
        // keystore, Generate must stay off.
        assertFalse(onEdt(generate::isEnabled));
    }

    @Test
    public void adminModeGeneratesWithTheChosenUsageAndValidity() throws Exception {
        start("admin");
        createKeystore();
        type(field("Alias: "), "web");
        type(field("Common Name: "), "Web Server");
        // In admin mode a usage is picked by its button; "server" must give only the single
        // extended usage checked below.
        click("server");
        type(field("Validity (days): "), "30");
        click("Generate Certificate");
        message();
        X509Certificate c = (X509Certificate) load(file("gui.jks"), "guipass").getCertificate("web");
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.1"), c.getExtendedKeyUsage());
        // The span from notBefore to notAfter, in milliseconds, divided by 86400000 (one day) must
        // be exactly the 30 days typed in.
        assertEquals(30, (c.getNotAfter().getTime() - c.getNotBefore().getTime()) / 86400000L);
    }

    @Test
    public void openAKeystoreAndCreateACsrForTheSelectedAlias() throws Exception {
        genkey("user.jks", "userpass", "ann", "Ann Lee", "enduser");
        start();
        open("user.jks", "userpass");
        tab("Create a CSR");
        selectAlias("ann");
        click("Create CSR");
        // Without a chosen output name, the CSR is written next to the keystores and named after
        // the alias, so ann gives ann.csr.
        assertEquals("Certificate Signing Request created and stored into \"" + file("ann.csr") + "\"", message());
        try (PEMReader r = new PEMReader(new FileReader(file("ann.csr")))) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) r.readObject();
            // verify checks the CSR's signature against its own public key.
            assertTrue(csr.verify());
            assertEquals("CN=Ann Lee", csr.getCertificationRequestInfo().getSubject().toString());
        }
    }

    @Test
    public void adminModeSignsACsrWithCustomerAndMaxClients() throws Exception {
        genkey("ca.jks", "capass", "ca", "Test CA", "admin");
        request("sub.jks", "subpass", "sub", "Sub Admin", "admin", "sub.csr");
        start("admin");
        open("ca.jks", "capass");
        tab("Sign a Certificate");
        selectAlias("ca");
        click("Browse");
        choose(null, new File(file("sub.csr")), "Open");
        // Choosing sub.csr fills the output field with the same name and a .crt ending.
        assertEquals(file("sub.crt"), field("Certificate File: ").getText());
        click("admin");
        type(field("Max Clients: "), "10");
        type(field("Customer Name: "), "ACME Ltd");
        click("Sign CSR");
        assertEquals("Certificate signed and stored into \"" + file("sub.crt") + "\"", message());

        X509Certificate c = (X509Certificate) certs(file("sub.crt")).get(0);
        assertEquals("CN=Sub Admin", c.getSubjectX500Principal().getName());
        assertEquals("CN=Test CA", c.getIssuerX500Principal().getName());
        // Serial 1 is the first one the CA hands out with this index.
        assertEquals(BigInteger.ONE, c.getSerialNumber());
        byte[] clients = c.getExtensionValue(Keytool.CLIENTS_OID);
        // The extension value comes back as a DER octet string; bytes 0 and 1 are its tag and
        // short length, so the typed "10" starts at index 2.
        assertArrayEquals("10".getBytes(), Arrays.copyOfRange(clients, 2, clients.length));
        // The signing is also recorded in index.xml under the temp root, listed as serial 1 with
        // its subject.
        assertTrue(run("list", "--index", new File(tmp.getRoot(), "index.xml").getPath()).contains(" 1 CN=Sub Admin"));
    }

    @Test
    public void importASignedCertificateForTheSelectedAlias() throws Exception {
        genkey("ca.jks", "capass", "ca", "Test CA", "admin");
        request("user.jks", "userpass", "ann", "Ann Lee", "enduser", "ann.csr");
        signkey("ann.csr", "enduser", "--output", file("ann.crt"));
        start();
        open("user.jks", "userpass");
        tab("Import Signed Certificate");
        selectAlias("ann");
        click("Browse");
        choose(null, new File(file("ann.crt")), "Open");
        click("Import Certificate");
        assertEquals("Certificate imported to keystore", message());
        // After import, the alias holds the signed certificate followed by the CA certificate that
        // signed it.
        assertEquals(2, load(file("user.jks"), "userpass").getCertificateChain("ann").length);
    }

    @Test
    public void adminModeShowsTheChainOfTheSelectedAlias() throws Exception {
        genkey("ca.jks", "capass", "ca", "Test CA", "admin");
        start("admin");
        open("ca.jks", "capass");
        tab("Show Certificate");
        selectAlias("ca");
        // The chain text appears only after the alias is selected, so this waits until the first
        // showing text area is no longer empty.
        String text = waitFor("the chain", () -> {
            String t = showing(JTextArea.class, a -> true).getText();
            return t.isEmpty() ? null : t;
        });
        assertTrue(text, text.startsWith("-----Certificate Chain Level: 0-----\n"));
        assertTrue(text, text.contains("Subject: CN=Test CA"));
    }
}
