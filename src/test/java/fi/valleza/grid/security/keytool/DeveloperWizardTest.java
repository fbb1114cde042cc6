/*
 * Drives DeveloperWizard through its windows: making a key together with its signing request, and
 * importing a certificate that an admin signed. Before each test the wizard starts through main on
 * the event thread, and every window is disposed afterwards. The import test prepares its files
 * with the command line. It makes a CA in ca.jks, then the developer key with its CSR, then the
 * signed annlee.crt from signkey.
 */
package fi.valleza.grid.security.keytool;

import static fi.valleza.grid.security.keytool.Gui.approve;
import static fi.valleza.grid.security.keytool.Gui.chooser;
import static fi.valleza.grid.security.keytool.Gui.click;
import static fi.valleza.grid.security.keytool.Gui.field;
import static fi.valleza.grid.security.keytool.Gui.onEdt;
import static fi.valleza.grid.security.keytool.Gui.result;
import static fi.valleza.grid.security.keytool.Gui.select;
import static fi.valleza.grid.security.keytool.Gui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of gui (DeveloperWizard), driven as a user does.
 */
public class DeveloperWizardTest extends CliTestBase {

    @Before
    public void start() throws Exception {
        onEdt(() -> {
            DeveloperWizard.main(new String[0]);
            return null;
        });
    }

    @After
    public void closeWindows() throws Exception {
        Gui.disposeAll();
    }

    @Test
    public void createANewKeyWritesTheKeystoreAndTheCsr() throws Exception {
        click("Create a new key");
        type(field("First Name: "), "Ann");
        type(field("Last Name: "), "Lee");
        // The alias is filled in from the names, lower-cased and joined: Ann and Lee give annlee.
        assertEquals("annlee", field("Alias: ").getText());
        click("Generate Key");
        JFileChooser save = chooser("Please select the destination directory and name for the keystore");
        // a folder whose name ends in "jks" stays in the CSR's path
        tmp.newFolder("devjks");
        select(save, new File(file("devjks/annlee.jks")));
        // The password is typed after the file is selected, while the save chooser is still open.
        type(field("Keystore Password: "), "devpass");
        approve(save, "Save");

        // The CSR path is the keystore path with its jks ending changed to csr: devjks/annlee.jks
        // gives devjks/annlee.csr.
        assertEquals("New Key with alias annlee has been generated into\n" + file("devjks/annlee.jks") + "\n"
                + "Key Signing Request has been exported into\n" + file("devjks/annlee.csr") + "\n"
                + "Please send the CSR file to admin for signing.", result());
        X509Certificate c = (X509Certificate) load(file("devjks/annlee.jks"), "devpass").getCertificate("annlee");
        assertEquals("CN=Ann Lee", c.getSubjectX500Principal().getName());
        // The CSR's subject is checked through the command line's showcsr output.
        assertTrue(run("showcsr", "--file", file("devjks/annlee.csr")).contains("Key Subject = CN=Ann Lee"));
    }

    @Test
    public void importSignedKeyIntoTheKeystoreOfTheAlias() throws Exception {
        genkey("ca.jks", "capass", "ca", "Test CA", "admin");
        request("annlee.jks", "devpass", "annlee", "Ann Lee", "enduser", "annlee.csr");
        signkey("annlee.csr", "enduser", "--output", file("annlee.crt"));

        click("Import signed key");
        // Two choosers open in turn: first for the signed certificate, then for the keystore. The
        // password field belongs to the second step.
        JFileChooser crt = chooser("Please select the key file");
        select(crt, new File(file("annlee.crt")));
        approve(crt, "Open");
        JFileChooser jks = chooser("Please select the keystore file");
        select(jks, new File(file("annlee.jks")));
        type(field("Keystore Password: "), "devpass");
        approve(jks, "Open");

        // The alias in the message, annlee, must match the alias stored in annlee.jks.
        assertEquals("Signed key imported into\n" + file("annlee.jks") + "\nwith alias annlee.", result());
        KeyStore ks = load(file("annlee.jks"), "devpass");
        Certificate[] chain = ks.getCertificateChain("annlee");
        assertEquals(2, chain.length);
        // Importing replaced the key's single certificate with the CA-signed chain, which ends in
        // the CA certificate.
        assertEquals(load(file("ca.jks"), "capass").getCertificate("ca"), chain[1]);
    }
}
