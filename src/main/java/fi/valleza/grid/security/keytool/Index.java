/*
 * Keeps the list of issued certificate records, hands out serial numbers and stores the list as an
 * XML index file. newData appends a record with the next serial, while revoke, getRevokedCerts,
 * getAll and checkValidityPeriod look up or filter the shared list. save writes every record
 * through CertificateInfo.toXml. load reads such a file back with SAX, with this class as its own
 * handler: startElement begins a record, characters gathers text, and endElement copies each
 * child's value into the record and appends it. Loading also moves the serial counter past the
 * highest serial read, so later newData calls do not reuse a serial.
 */
package fi.valleza.grid.security.keytool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Index extends DefaultHandler
{
    /**
     * Next serial to hand out. It starts at 1 and only grows, through newData and the serial check
     * in endElement.
     */
    private long serial = 1;
    private Vector<CertificateInfo> list;
    private CertificateInfo tmpInfo;
    /**
     * Set to "certificate" while inside a certificate element, so that elements outside one are
     * not copied into a record.
     */
    private String parent = null;
    private String elemContent = "";

    public Index()
    {
        list = new Vector<CertificateInfo>();
    }

    public long newData (CertificateInfo.Status status, long issueTime,
                long expireTime, String name)
    {
        long tmpSerial = serial;
        CertificateInfo ci = new CertificateInfo(status, issueTime, expireTime,
                                              -1, tmpSerial, name);
        list.add(ci);
        serial++;
        // Returns the serial taken before the increment: the first call returns 1 and leaves the
        // counter at 2.
        return tmpSerial;
    }

    public void revoke (long serial) throws NoSuchElementException
    {
        Iterator<CertificateInfo> it = list.iterator();
        boolean found = false;
        // The loop does not stop at the first match, so every record carrying this serial is
        // revoked.
        while (it.hasNext())
        {
            CertificateInfo ci = it.next();
            if (ci.getSerial() == serial)
            {
                ci.setStatus(CertificateInfo.Status.REVOKED);
                found = true;
            }
        }
        if (!found)
            throw new NoSuchElementException("not found");
    }

    /*
     * Returns all revoked certificates.
     */
    public List<CertificateInfo> getRevokedCerts()
    {
        Iterator<CertificateInfo> it = list.iterator();
        Vector<CertificateInfo> rl = new Vector<CertificateInfo>();

        while (it.hasNext())
        {
            CertificateInfo ci = it.next();
            if (ci.getStatus() == CertificateInfo.Status.REVOKED)
                rl.add(ci);
        }

        return rl;
    }

    /*
     * Returns all certificates.
     */
    public List<CertificateInfo> getAll()
    {
        // Vector.clone copies the list but not the records. Callers may change the returned list
        // freely, but changes to a record show up in the index.
        return (Vector<CertificateInfo>)list.clone();
    }

    /*
     * Returns all certificates that expire between given times.
     */
    public List<CertificateInfo> checkValidityPeriod (long begin, long end)
    {
        Iterator<CertificateInfo> it = list.iterator();
        Vector<CertificateInfo> el = new Vector<CertificateInfo>();

        while (it.hasNext())
        {
            CertificateInfo d = it.next();
            // Both ends are inclusive: with begin 100 and end 200, expiry times 100 and 200 are
            // returned and 201 is not.
            if (d.getExpireTime() >= begin && d.getExpireTime() <= end)
                el.add(d);
        }
        return el;
    }

    /*
     * Loads information from the given file.
     */
    public void load (String filename) throws Exception
    {
        File file = new File(filename);

        // A missing file is not an error, and the index stays as it is. Records read from an
        // existing file are appended to the current list rather than replacing it.
        if (!file.exists())
            return;

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The index file never has a DTD; refuse one to keep external entities out
        spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        SAXParser parser = spf.newSAXParser();
        parser.parse(file, this);
    }

    /*
     * Saves information to the given file.
     */
    public void save (String filename) throws Exception
    {

        File file = new File(filename);
	StringBuilder sb = new StringBuilder();

        /* Write header */
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<index>\n");

        Iterator<CertificateInfo> it = list.iterator();
        while (it.hasNext())
        {
            CertificateInfo ci = it.next();
            // toXml runs check() on each record, so saving also turns lapsed VERIFIED records into
            // EXPIRED ones in memory.
            ci.toXml(sb);
        }

        sb.append("</index>\n");

        /* Open the file for writing once the text is built */
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(sb.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /* XML parser routines */
    public void startElement(String uri, String localName, String qName,
        Attributes attributes)
    {
        if (qName.equals("certificate"))
        {
            tmpInfo = new CertificateInfo();
            parent = qName;
        }
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        elemContent = elemContent.trim();
        /* Parse certificate info */
        if (qName.equals("certificate"))
        {
            // Runs only after all child elements are read, so expiry is judged from the loaded
            // expiry time.
            tmpInfo.check();
            list.add(tmpInfo);
            parent = null;
        }
        else if (parent != null && parent.equals("certificate"))
        {
            try
            {
                if (qName.equals("status"))
                    tmpInfo.setStatus(elemContent);
                else if (qName.equals("issued"))
                {
                    long it = Long.parseLong(elemContent);
                    tmpInfo.setIssueTime(it);
                }
                else if (qName.equals("expires"))
                {
                    long et = Long.parseLong(elemContent);
                    tmpInfo.setExpireTime(et);
                }
                else if (qName.equals("revoked"))
                {
                    long rt = Long.parseLong(elemContent);
                    tmpInfo.setRevokeTime(rt);
                }
                else if (qName.equals("revoke_reason"))
                {
                    int rr = Integer.parseInt(elemContent);
                    tmpInfo.setRevokeReason(rr);
                }
                else if (qName.equals("serial"))
                {
                    long s = Long.parseLong(elemContent);
                    // Keeps the counter above every loaded serial: reading serials 3 and 7 leaves
                    // it at 8, unless it was already higher.
                    if (s >= serial)
                        serial = s + 1;
                    tmpInfo.setSerial(s);
                }
                else if (qName.equals("name"))
                    tmpInfo.setName(elemContent);
            }
            catch (Exception e)
            {
                // save writes name last, so a bad value earlier in a record is usually reported
                // under 'unknown'.
                String tmpName = "unknown";
                if (tmpInfo.getName() != null)
                    tmpName = tmpInfo.getName();
                elemContent = "";
                throw new SAXException("Error with certificate '"+tmpName+"': "+e);
            }
        }
        // Cleared after every end tag, so the whitespace and text of one element never carry over
        // into the next.
        elemContent = "";
    }

    public void characters(char[] ch, int start, int length)
    {
        // SAX may split one text node into several calls, for example at "&amp;", so the chunks
        // are joined as they are; endElement trims the whitespace between element tags.
        elemContent += new String(ch, start, length);
    }
}
