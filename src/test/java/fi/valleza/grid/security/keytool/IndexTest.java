/*
 * Unit tests of Index and CertificateInfo, with no command line and no windows. They cover saving
 * to XML and loading back, how the serial counter continues, the strict reading of status text,
 * and VERIFIED turning into EXPIRED once the expiry has passed. They also check that a revoke time
 * is kept when REVOKED is set again.
 */
package fi.valleza.grid.security.keytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fi.valleza.grid.security.keytool.CertificateInfo.Status;

/**
 * The rules of the CA's index and of its records.
 */
public class IndexTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    @Test
    public void saveAndLoadKeepTheEntriesAndTheSerialCounterContinues() throws Exception {
        long now = System.currentTimeMillis();
        Index index = new Index();
        // Serials start at 1, and each newData call returns the next one. The name holds &, <, >
        // and quotes, so it must survive a round trip through XML.
        assertEquals(1, index.newData(Status.VERIFIED, now, now + DAY, "CN=A&B <Tools>,O=\"X\""));
        assertEquals(2, index.newData(Status.VERIFIED, now, now + DAY, "CN=Second"));
        // revoke takes the serial that newData returned.
        index.revoke(2);
        String file = new File(tmp.getRoot(), "index.xml").getPath();
        index.save(file);

        Index loaded = new Index();
        loaded.load(file);
        List<CertificateInfo> all = loaded.getAll();
        assertEquals(2, all.size());
        assertEquals("CN=A&B <Tools>,O=\"X\"", all.get(0).getName());
        assertEquals(Status.VERIFIED, all.get(0).getStatus());
        assertEquals(now + DAY, all.get(0).getExpireTime());
        assertEquals(Status.REVOKED, all.get(1).getStatus());
        // The revoke time that revoke set survives a save and a load.
        assertEquals(index.getAll().get(1).getRevokeTime(), all.get(1).getRevokeTime());
        assertEquals(1, loaded.getRevokedCerts().size());
        // The loaded index continues after serial 2, so the next serial is 3.
        assertEquals(3, loaded.newData(Status.VERIFIED, now, now + DAY, "CN=Third"));

        // The counter goes past the highest serial read, whatever the order.
        Files.write(new File(file).toPath(), ("<index><certificate><status>VERIFIED</status>"
                + "<issued>1</issued><expires>" + (now + DAY) + "</expires><serial>7</serial><name>n</name>"
                + "</certificate><certificate><status>VERIFIED</status><issued>1</issued><expires>"
                + (now + DAY) + "</expires><serial>3</serial><name>m</name></certificate></index>").getBytes());
        // The file lists serial 7, then serial 3. The counter goes one past the highest, giving 8,
        // not one past the last read, which would give 4.
        Index gaps = new Index();
        gaps.load(file);
        assertEquals(8, gaps.newData(Status.VERIFIED, now, now + DAY, "CN=Next"));
    }

    @Test
    public void aMissingIndexFileIsEmptyAndAnUnknownStatusIsRefused() throws Exception {
        Index index = new Index();
        // A missing file is not an error, and the index stays empty.
        index.load(new File(tmp.getRoot(), "none.xml").getPath());
        assertEquals(0, index.getAll().size());

        File bad = tmp.newFile("bad.xml");
        Files.write(bad.toPath(), "<index><certificate><status>revoked</status></certificate></index>".getBytes());
        try {
            // Status text is matched only in upper case. Loading reports the bad value through a
            // SAXException.
            new Index().load(bad.getPath());
            fail("a lower-case status was read");
        } catch (org.xml.sax.SAXException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown status for certificate found: revoked"));
        }
    }

    @Test
    public void verifiedPastItsExpiryReadsExpiredAndRevokedStaysRevoked() throws Exception {
        long past = System.currentTimeMillis() - DAY;
        CertificateInfo verified = new CertificateInfo(Status.VERIFIED, past - DAY, past, -1, 1, "CN=Old");
        // check turns this VERIFIED record into EXPIRED because its expiry, past, lies a day
        // before now.
        verified.check();
        assertEquals(Status.EXPIRED, verified.getStatus());

        CertificateInfo revoked = new CertificateInfo(Status.REVOKED, past - DAY, past, past, 2, "CN=Gone");
        // REVOKED is not replaced by EXPIRED, even though this record's expiry has also passed.
        revoked.check();
        assertEquals(Status.REVOKED, revoked.getStatus());

        Index index = new Index();
        index.newData(Status.VERIFIED, past - DAY, past, "CN=Old");
        String file = new File(tmp.getRoot(), "index.xml").getPath();
        index.save(file);
        // The saved file holds EXPIRED, not the VERIFIED that was passed to newData.
        assertTrue(new String(Files.readAllBytes(new File(file).toPath())).contains("<status>EXPIRED</status>"));
        // A range that contains the expiry time past, even as a single instant, finds the record.
        // A range starting one millisecond later finds none.
        assertEquals(1, index.checkValidityPeriod(past, past).size());
        assertEquals(0, index.checkValidityPeriod(past + 1, past + DAY).size());
    }

    @Test
    public void aRevokeTimeIsKeptWhenRevokedAgain() throws Exception {
        CertificateInfo ci = new CertificateInfo();
        // Setting REVOKED records a revoke time greater than zero.
        ci.setStatus(Status.REVOKED);
        long first = ci.getRevokeTime();
        assertTrue(first > 0);
        Thread.sleep(5);
        // Setting REVOKED again, this time by its text, keeps the first time. The 5 ms sleep would
        // have made a new time differ.
        ci.setStatus("REVOKED");
        assertEquals(first, ci.getRevokeTime());

        CertificateInfo loaded = new CertificateInfo();
        loaded.setRevokeTime(1234);
        // A revoke time that was set before the status is kept when REVOKED is set afterwards.
        loaded.setStatus(Status.REVOKED);
        assertEquals(1234, loaded.getRevokeTime());
    }
}
