/*
 * Drives AdminWizard through its real Swing windows with the Gui helpers, after building keystores
 * through the command line that CliTestBase runs. Before each test a CA keystore, admin/ca.jks, is
 * generated with alias ca, password capass and admin usage. After each test every window is
 * disposed and the server host and port properties are cleared. Some tests start the wizard
 * through main and pick or create an admin key in its menus. Others set the key through setters,
 * as an embedding program does. Results are checked in the written keystores, the certificate
 * files, the listing of admin/index.xml and the chain that a loopback listener receives.
 */
package fi.valleza.grid.security.keytool;

import static fi.valleza.grid.security.keytool.Gui.approve;
import static fi.valleza.grid.security.keytool.Gui.button;
import static fi.valleza.grid.security.keytool.Gui.chooser;
import static fi.valleza.grid.security.keytool.Gui.click;
import static fi.valleza.grid.security.keytool.Gui.field;
import static fi.valleza.grid.security.keytool.Gui.onEdt;
import static fi.valleza.grid.security.keytool.Gui.result;
import static fi.valleza.grid.security.keytool.Gui.select;
import static fi.valleza.grid.security.keytool.Gui.showing;
import static fi.valleza.grid.security.keytool.Gui.type;
import static fi.valleza.grid.security.keytool.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of admingui (AdminWizard), driven as a user does, and as another Java program embeds it.
 */
public class AdminWizardTest extends CliTestBase {

    private File adminDir;

    @Before
    public void adminKey() throws Exception {
        // The tests expect the wizard's index.xml to appear in this folder, next to the admin
        // keystores, and index() reads it from here.
        adminDir = tmp.newFolder("admin");
        genkey("admin/ca.jks", "capass", "ca", "Test CA", "admin");
    }

    @After
    public void closeWindows() throws Exception {
        // Disposal runs on the event thread. Clearing both properties keeps a later test from
        // reading the host and port of a listener that server() opened and that has since been
        // closed.
        Gui.disposeAll();
        System.clearProperty("Valleza_ServerHost");
        System.clearProperty("Valleza_ServerPort");
    }

    /** The wizard with the admin key of the test, set as another program sets it. */
    private AdminWizard withAdminKey(boolean limited) throws Exception {
        // All of it runs on the event thread. wizardFrame is called only after every setter, so
        // the frame it builds is made with the key file, alias, password and limited flag already
        // given.
        return onEdt(() -> {
            AdminWizard w = new AdminWizard();
            w.setAdminKeyStoreFile(file("admin/ca.jks"));
            w.setAdminAlias("ca");
            w.setAdminPassword("capass");
            w.setLimited(limited);
            // With the JFrame dispose constant, closing the wizard disposes its frame instead of
            // ending the JVM that runs the tests.
            w.setCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            w.wizardFrame();
            return w;
        });
    }

    /** A listener on loopback, named by the properties that AdminWizard reads. */
    private static SendKeyToServerTest.Listener server() throws Exception {
        SendKeyToServerTest.Listener listener = new SendKeyToServerTest.Listener();
        // The port is taken from the open listener itself. Whichever test calls this has its
        // properties cleared by closeWindows afterwards.
        System.setProperty("Valleza_ServerHost", "127.0.0.1");
        System.setProperty("Valleza_ServerPort", String.valueOf(listener.port()));
        return listener;
    }

    /** Fills the create page and saves the new keystore; gives the message of the last page. */
    private String createKey(String button, String keystore) throws Exception {
        // The button text picks which wizard page opens. Both password fields get annpass, which
        // the later loads of the written keystore rely on.
        click(button);
        type(field("First Name: "), "Ann");
        type(field("Last Name: "), "Lee");
        type(field("Keystore Password: "), "annpass");
        type(field("Verify Password: "), "annpass");
        click("Generate Key");
        // A null title matches any showing file chooser, so the title of this save dialog is not
        // checked.
        JFileChooser save = chooser(null);
        select(save, new File(file(keystore)));
        approve(save, "Save");
        // result() waits for a read-only text area holding more than 40 characters, which is the
        // wizard's final message.
        return result();
    }

    private String index() {
        // Runs the command line's list job on the index kept beside the admin keys.
        return run("list", "--index", new File(adminDir, "index.xml").getPath());
    }

    /** The new end-user key holds a chain of two issued by the admin key. */
    private Certificate[] assertSignedByAdmin(String keystore) throws Exception {
        // The alias annlee is built from the names Ann and Lee typed in createKey. The chain holds
        // the user's certificate first and the admin certificate second.
        Certificate[] chain = load(file(keystore), "annpass").getCertificateChain("annlee");
        assertEquals(2, chain.length);
        assertEquals(load(file("admin/ca.jks"), "capass").getCertificate("ca"), chain[1]);
        assertEquals("CN=Test CA", ((X509Certificate) chain[0]).getIssuerX500Principal().getName());
        // The index must hold exactly one VERIFIED record, with serial 1, for CN=Ann Lee. The
        // failure message shows the whole listing.
        assertTrue(index(), index().matches("VERIFIED \\S+ \\S+ - 1 CN=Ann Lee\\s*"));
        return chain;
    }

    @Test
    public void createANewSelfSignedAdminKeyEnablesTheMenu() throws Exception {
        AdminWizard.main(new String[0]);
        String result = createKey("Create a new self-signed admin key", "admin/boss.jks");
        assertEquals("New Signed Key with alias annlee has been generated into\n" + file("admin/boss.jks")
                + "\nValid for 365 days.", result);
        // A subject equal to the issuer shows the key signed itself. Index 5 of getKeyUsage is the
        // keyCertSign bit, which lets the key sign other certificates.
        X509Certificate c = (X509Certificate) load(file("admin/boss.jks"), "annpass").getCertificate("annlee");
        assertEquals(c.getSubjectX500Principal(), c.getIssuerX500Principal());
        assertTrue(c.getKeyUsage()[5]);
        assertTrue(index(), index().matches("VERIFIED \\S+ \\S+ - 1 CN=Ann Lee\\s*"));

        click("Back to Main Menu");
        for (String b : new String[] {"Sign existing end-user key", "Create a new end-user key and sign it",
                "Sign existing admin key", "Create a new admin key and sign it"}) {
            assertTrue(b, button(b).isEnabled());
        }
        // The predicate accepts any text area, so this is the first showing one, which holds the
        // admin key summary.
        assertEquals("Using administrator key for: annlee\nfrom " + file("admin/boss.jks"),
                showing(JTextArea.class, a -> true).getText());
    }

    @Test
    public void openExistingAdminKeyListsOnlySigningKeys() throws Exception {
        // Adds an end-user key under alias worker to the same keystore. The expected list, with
        // only ca in it, then shows that keys of other usages are filtered out.
        genkey("admin/ca.jks", "capass", "worker", "Worker", "enduser");
        AdminWizard.main(new String[0]);
        click("Open existing admin key for signing other keys");
        JFileChooser open = chooser(null);
        select(open, new File(file("admin/ca.jks")));
        type(field("Keystore Password: "), "capass");
        @SuppressWarnings("rawtypes")
        ListModel aliases = Gui.onEdt(() -> showing(JList.class, l -> true).getModel());
        List<Object> listed = new ArrayList<Object>();
        for (int i = 0; i < aliases.getSize(); i++) {
            listed.add(aliases.getElementAt(i));
        }
        assertEquals(Arrays.asList("ca"), listed);
        approve(open, "Open");

        // Approving closes the chooser, and the menu text changes later. So the test polls for a
        // text area that starts with Using, rather than reading the area once.
        String info = waitFor("the admin key", () -> {
            JTextArea a = showing(JTextArea.class, t -> t.getText().startsWith("Using"));
            return a == null ? null : a.getText();
        });
        assertEquals("Using administrator key for: ca\nfrom " + file("admin/ca.jks"), info);
        assertTrue(button("Create a new end-user key and sign it").isEnabled());
    }

    @Test
    public void createANewEndUserKeyAndSignIt() throws Exception {
        withAdminKey(false);
        // This path uses the admin key set through the setters, not one chosen in the menus.
        String result = createKey("Create a new end-user key and sign it", "annlee.jks");
        assertEquals("New Signed Key with alias annlee has been generated into\n" + file("annlee.jks")
                + "\nValid for 365 days.", result);
        X509Certificate c = (X509Certificate) assertSignedByAdmin("annlee.jks")[0];
        // The three extended key usage OIDs are expected in this exact order.
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.3", "1.3.6.1.5.5.7.3.4", "1.3.6.1.5.5.7.3.2"),
                c.getExtendedKeyUsage());
        // No server properties are set in this test, and the send button must not be showing.
        assertNull(showing(AbstractButton.class, b -> "Send Key to Valleza Server".equals(b.getText())));
    }

    @Test
    public void signExistingEndUserKeyWritesTheCrtBesideTheCsr() throws Exception {
        // ann.csr is made by the command line, from a 1024-bit end-user key kept in ann.jks.
        request("ann.jks", "annpass", "ann", "Ann Lee", "enduser", "ann.csr");
        withAdminKey(false);
        click("Sign existing end-user key");
        JFileChooser sign = chooser("Please select the end-user's CSR file");
        select(sign, new File(file("ann.csr")));
        // Selecting the CSR fills CSR Info with its subject before SIGN is pressed.
        assertEquals("CN=Ann Lee", field("CSR Info: ").getText());
        approve(sign, "SIGN");

        assertEquals("Signed key exported into\n" + file("ann.crt") + "\nfor user\nCN=Ann Lee\nValid for 365 days.",
                result());
        X509Certificate c = (X509Certificate) certs(file("ann.crt")).get(0);
        // verify throws unless the admin key's public key checks the certificate's signature.
        c.verify(load(file("admin/ca.jks"), "capass").getCertificate("ca").getPublicKey());
        assertEquals("CN=Ann Lee", c.getSubjectX500Principal().getName());
        assertTrue(index(), index().matches("VERIFIED \\S+ \\S+ - 1 CN=Ann Lee\\s*"));
    }

    @Test
    public void sendKeyToVallezaServerAfterANewEndUserKey() throws Exception {
        // try-with-resources closes the listener at the end of the test, and closeWindows then
        // clears its properties.
        try (SendKeyToServerTest.Listener listener = server()) {
            withAdminKey(false);
            createKey("Create a new end-user key and sign it", "annlee.jks");
            click("Send Key to Valleza Server");
            // The listener must have received exactly the chain stored in annlee.jks, in the same
            // order.
            assertEquals(Arrays.asList(assertSignedByAdmin("annlee.jks")), listener.chain());
            waitFor("the sent message", () -> showing(JTextArea.class,
                    a -> a.getText().endsWith("\nKey has been sent to the server successfully.")));
        }
    }

    @Test
    public void embeddedInLimitedModeOnlyCreatesAndSendsAtOnce() throws Exception {
        try (SendKeyToServerTest.Listener listener = server()) {
            withAdminKey(true);
            // Waits for the create-admin button. It must show in limited mode, or the wait fails
            // after 30 seconds.
            button("Create a new admin key and sign it");
            for (String hidden : new String[] {"Sign existing end-user key", "Sign existing admin key",
                    "Open existing admin key for signing other keys", "Create a new self-signed admin key"}) {
                // Each check runs on the event thread. hidden is a new variable on each pass of
                // the loop, so the lambda can read it.
                assertNull(hidden, onEdt(() -> showing(AbstractButton.class, b -> hidden.equals(b.getText()))));
            }
            String result = createKey("Create a new end-user key and sign it", "annlee.jks");
            // In limited mode the key is sent as part of creating it, so the final message already
            // ends with the sent notice.
            assertTrue(result, result.endsWith("\nKey has been sent to the server successfully."));
            assertEquals(Arrays.asList(assertSignedByAdmin("annlee.jks")), listener.chain());
            // In limited mode no separate send button is left showing afterwards.
            assertNull(onEdt(() -> showing(AbstractButton.class, b -> "Send Key to Valleza Server".equals(b.getText()))));
        }
    }
}
