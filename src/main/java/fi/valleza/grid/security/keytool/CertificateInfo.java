/*
 * Holds the record of one issued certificate: status, issue, expiry and revoke times in epoch
 * milliseconds, revoke reason, serial and name. Status moves from VERIFIED to EXPIRED in check()
 * once the expiry time has passed. It moves to REVOKED through setStatus, which stamps the revoke
 * time if none was set. toXml writes the record as a certificate element and runs check() first,
 * so a lapsed certificate is written as EXPIRED.
 */
package fi.valleza.grid.security.keytool;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CertificateInfo
{
    public enum Status { VERIFIED, REVOKED, EXPIRED };

    private Status status;
    private long issueTime;
    private long expireTime;
    private long revokeTime;
    private int revokeReason;
    private long serial;
    private String name;

    public CertificateInfo()
    {
        // -1 marks that no revoke time is set yet. setStatus(REVOKED) stamps the clock only while
        // this value is in place, and toString prints "-" for it.
        revokeTime = -1;
    }

    public CertificateInfo (Status status, long issueTime,
             long expireTime, long revokeTime, long serial, String name)
    {
        this.status = status;
        this.issueTime = issueTime;
        this.expireTime = expireTime;
        this.revokeTime = revokeTime;
        this.serial = serial;
        this.name = name;
        revokeReason = 0;
    }

    public Status getStatus() { return status; }
    public long getSerial() { return serial; }
    public long getExpireTime() { return expireTime; }
    public long getRevokeTime() { return revokeTime; }
    public int getRevokeReason() { return revokeReason; }
    public String getName() { return name; }

    /*
     * Check the validity. If the certificate has expired then change the status.
     * Active certificates can expire.
     */
    public void check()
    {
        long now = System.currentTimeMillis();
        // Only VERIFIED records lapse, so a REVOKED record keeps its status after its expiry time.
        if (now > expireTime && status == Status.VERIFIED)
            status = Status.EXPIRED;
    }

    public String toString()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String revt;
        // Both -1 and 0 count as unset here and print as "-".
        if (revokeTime > 0)
            revt = sdf.format(new Date(revokeTime));
        else
            revt = "-";
        return status+" "+sdf.format(new Date(issueTime))+" "+
               sdf.format(new Date(expireTime))+" "+
               revt+" "+serial+" "+name;
    }

    public void setStatus(Status s)
    {
        status = s;
        // A revoke time that was already loaded or passed in is kept, so revoking again does not
        // move the time forward.
        if (status == Status.REVOKED && revokeTime == -1)
            revokeTime = System.currentTimeMillis();
    }

    public void setStatus(String s) throws Exception
    {
        try {
            // valueOf needs the exact constant name, such as "REVOKED". Text such as "revoked"
            // fails and is rethrown as a checked Exception that names the text.
            setStatus(Status.valueOf(s));
        } catch (IllegalArgumentException e) {
            throw new Exception("Unknown status for certificate found: "+s);
        }
    }
    public void setIssueTime(long time) { issueTime = time; }
    public void setExpireTime(long time) { expireTime = time; }
    public void setRevokeTime(long time) { revokeTime = time; }
    public void setRevokeReason(int reason) { revokeReason = reason; }
    public void setSerial(long s) { serial = s; }
    public void setName(String n) { name = n; }

    /*
     * Print information about the certificate to sb
     */
    public void toXml(StringBuilder sb)
    {
        check();

        // We need to escape some characters
        String encodedName = name;
        // The ampersand must be replaced before the others, or the "&" in "&gt;" and "&lt;" would
        // be escaped again.
        encodedName = encodedName.replaceAll("&", "&amp;");
        encodedName = encodedName.replaceAll(">", "&gt;");
        encodedName = encodedName.replaceAll("<", "&lt;");

        sb.append("  <certificate>\n");
        sb.append("    <status>"+status+"</status>\n");
        sb.append("    <issued>"+issueTime+"</issued>\n");
        sb.append("    <expires>"+expireTime+"</expires>\n");
        // Revoke time and reason are written only for revoked records, so a reader of the file
        // must handle records without them.
        if (status == Status.REVOKED)
        {
            sb.append("    <revoked>"+revokeTime+"</revoked>\n");
            sb.append("    <revoke_reason>"+revokeReason+"</revoke_reason>\n");
        }
        sb.append("    <serial>"+serial+"</serial>\n");
        sb.append("    <name>"+encodedName+"</name>\n");
        sb.append("  </certificate>\n");
    }
}
