package app.certstore;

import app.util.Logger2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Scanner;

/**
 * Toolkit class to handle a certificate on the filesystem.
 *
 */
public class CertificateInfo {
    /** States indicating if the certificate is valid */
    private enum CertStatus {CERT_EXPIRED, CERT_VALID, CERT_NOT_YET_VALID};
    /** The X509 format of this certificate */
    private X509Certificate  certificate = null;
    /** A name assigned to this certificate */
    private String uname = null;
    /** A tag assigned to this certificate */
    private String prefix = null;
    /** The binary representation of this certificate */
    private byte []  bytes = null;

    /**
     * Tool to check if a file qualifies as a readable certificate file
     * @param src The file to be checked
     * @return The file being qualified (true) or disqualified(false)
     */
    public static boolean check(File src) {

        logEntry("check(): ");

        if (src == null) {
            logExitWith("check(): ", "File is null");
            return (false);
        }

        if (!src.exists()) {
            logExitWith("check(): ", "File doesn't exist");
            return (false);
        }

        if (!src.isFile()) {
            logExitWith("check(): ", "Not a file");
            return (false);
        }

        if (!src.canRead()) {
            logExitWith("check(): ", "File is not readable");
            return (false);
        }

        if (!src.getName().endsWith(".cer") && !src.getName().endsWith(".crt")) {
            logExitWith("check(): ", "File doesn't contain .cer/.crt extensions");
            return (false);
        }

       logExitWith("check(): ", "File is OK");
       return (true);
    }


    /**
     * Construct the object given a file containing the certificate
     * @param src The certificate file
     * @throws RuntimeException if certificate extraction was not possible
     */
    CertificateInfo(File src) {
        certificate = null;
        uname = null;
        prefix = null;
        bytes = null;
        FileInputStream fis1 = null;
        FileInputStream fis2 = null;

        logEntry("Certificate(): ");

        if(!check(src)) {
            logError("Certificate(): ", "File is invalid");
            throw new RuntimeException("TAG: " + "File is invalid");
        }

        // Two streams on the same file are used. The certificate factory consumes the first, and
        // the second reads the raw bytes kept for storage.
        try {
            fis1 = new FileInputStream(src);
            fis2 = new FileInputStream(src);
            int size = (int) src.length();
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(fis1);
            bytes = new byte [size];
            logDebug("Certificate(): ", "Read: " + fis2.read(bytes) + " bytes");
            // Must run after the certificate is parsed, because the prefix is read from the issuer
            // name.
            computePrefix();
        } catch (FileNotFoundException fnfe) {
            String str = "File not found: " + src.getName();
            logError("Certificate(): ", str);
            logError("Certificate(): ", fnfe.getMessage());
            fnfe.printStackTrace();
            throw new RuntimeException("TAG: " + str);
        } catch (CertificateException ce) {
            String str = "getInstance()/generateCertificate() failed: " + src.getName();
            logError("Certificate(): ", str);
            logError("Certificate(): ", ce.getMessage());
            ce.printStackTrace();
            throw new RuntimeException("TAG: " + str);
        } catch (IOException ioe) {
            String str = "File read failed: " + src.getName();
            logError("Certificate(): ", str);
            logError("Certificate(): ", ioe.getMessage());
            ioe.printStackTrace();
            throw new RuntimeException("TAG: " + str);
        } finally{
            closeStream(fis1);
            closeStream(fis2);

            logExit("Certificate(): ");
        }
    }


    /**
     * Construct the object given a certificate in binary format
     * @param cert The certificate in binary format.
     * @throws RuntimeException if certificate extraction was not possible
     */
    CertificateInfo(byte [] cert){
        certificate = null;
        uname = null;
        prefix = null;
        bytes = null;
        ByteArrayInputStream bais = null;

        logEntry("Certificate(byte []): ");

        try {
            bais = new ByteArrayInputStream(cert);
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bais);
            // Keeps the caller's array itself, not a copy.
            bytes = cert;
            computePrefix();
        } catch (CertificateException ce) {
            logError("Certificate(byte []): ", "getInstance()/generateCertificate() failed");
            logError("Certificate(byte []): ", ce.getMessage());
            ce.printStackTrace();
            throw new RuntimeException("TAG: " + "getInstance()/generateCertificate() failed");
        } finally {
            closeStream(bais);
            logExit("Certificate(byte []): ");
        }
    }


 // Private methods
    /**
     * Tool to close the input stream
     * @param is A reference to the input stream
     */
    private void closeStream(InputStream is) {
        if (is == null) {
            logExitWith("close(): ", "Input stream is null");
            return;
        }

        try {
            is.close();
        } catch (IOException ioe) {
            logError("close(): ", "Unable to close InputStream");
            logError("close(): ", ioe.getMessage());
            ioe.printStackTrace();
        }
    }

    /**
     * Tool to check the certificate validity.
     * @return The status of the certificate - valid/expired/not yet valid
     */
    private CertStatus checkValidity() {
        logEntry("checkValidity(): ");
        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException cee) {
            logExitWith("checkValidity(): ", "Cert expired");
            return (CertStatus.CERT_EXPIRED);
        } catch (CertificateNotYetValidException vnyv) {
            logExitWith("checkValidity(): ", "Cert not valid yet");
            return (CertStatus.CERT_NOT_YET_VALID);
        }

        logExitWith("checkValidity(): ", "Cert valid");
        return (CertStatus.CERT_VALID);
    }

    /**
     * Returns a string connoting the certificate issuer
     */
    private String getIssuerName() {
        return (certificate.getIssuerDN().getName());
    }

    /**
     * Returns a string connoting the certificate subject
     * */
    private String getSubjectName(){
        return (certificate.getSubjectDN().getName());
    }

    /**
     * Returns a serial number of the certificate
     */
    private BigInteger getSerialNumber() {
        return (certificate.getSerialNumber());
    }

    /**
     * The length check makes this an exact, case-sensitive match. Without it, "O" would match the
     * first letter of "OU".
     */
    private boolean matchesField(String field, String attrib) {
        if (field.length() == attrib.length()) {
            return (field.regionMatches(0, attrib, 0, field.length()));
        }
        return (false);
    }

    /**
     * Derives the prefix from the issuer's CN, OU or O attribute, else the whole issuer name
     */
    private void computePrefix() {

        logEntry("setPrefix(): ");

        if((prefix != null) && (prefix.length() == 0)) {
            logExitWith("setPrefix(): ", "Prefix: " + prefix);
            return;
        }

        String src = new String(getIssuerName());
        String field = null;
        String attrib = null;
        String cName = null;
        String oUnit = null;
        String org = null;

        Scanner outerScan = new Scanner(src).useDelimiter("(?<!\\\\),");
        Scanner middleScan = null;


        while(outerScan.hasNext()) {
            field = outerScan.next();
            logDebug("setPrefix(): ", "Element: " + field);
            middleScan = new Scanner(field).useDelimiter("=");
            while (middleScan.hasNext()) {
                attrib = middleScan.next().replaceAll(" ", "");
                logDebug("setPrefix(): ", "Attribute: " + attrib);
                // CN ends the scan of its field. OU and O keep scanning, but CN still takes
                // priority below.
                if (matchesField("CN", attrib)) {
                    cName = middleScan.next();
                    logDebug("setPrefix(): ", "Found CN= " + cName);
                    break;
                } else if (matchesField("OU", attrib)) {
                    oUnit = middleScan.next();
                    logDebug("setPrefix(): ", "Found OU= " + oUnit);
                } else if (matchesField("O", attrib)) {
                    org = middleScan.next();
                    logDebug("setPrefix(): ", "Found O= " + org);
                } else {
                    logDebug("setPrefix(): ", "Skipping " + middleScan.next());
                }
            }

            middleScan.close();
        }

        outerScan.close();

        // Priority order: CN, then OU, then O, then the full issuer name.
        if (cName != null) {
            prefix = cName;

        } else if (oUnit != null) {
            prefix = oUnit;
        } else if (org != null) {
            prefix = org;
        } else {
            prefix = getIssuerName();
        }

        if (prefix.length() > 64) {
            logDebug("setPrefix(): ", "Abbreviating prefix to 64 characters");
            prefix = prefix.substring(0, 64);
        }

        logDebug("setPrefix(): ", "Prefix: " + prefix);

        logExit("setPrefix(): ");
    }

    /**
     * Comparator method
     * @param certInfo2 The reference to the second certificate
     * @return Are they the same certificates ?
     */
    public boolean equals(CertificateInfo certInfo2) {
        if (certInfo2 == null) {
            return (false);
        }
        int cmp1 = this.getSerialNumber().compareTo(certInfo2.getSerialNumber());

        boolean cmp2 = (this.getIssuerName().equals(certInfo2.getIssuerName()));
        boolean res = ((cmp1 == 0) && cmp2);

        Logger2.i("OM.Certificate", "Comparing certificate serial nums, " +
                "certificate#1 serial num: " +
                this.getSerialNumber().toString(16) + ", " +
                "certificate#2 serial num: " +
                certInfo2.getSerialNumber().toString(16) + " " +
                "res = " +
                (cmp1 == 0));
        return (res);
    }

    /**
     * Returns the certificate bytes in binary format
     * */
    public byte []  getBytes() {
        logDebug("getBytes(): ", "Getting " + bytes.length + " bytes");
        return (bytes);
    }

    /**
     * The key is built from issuer and subject names, the same fields match() compares.
     */
    public CertKey getCertKey() {
        CertKey cKey = new CertKey(getIssuerName(), getSubjectName());
        return (cKey);
    }

    /**
     * Getter method
     */
    public String getPrefix() {
        return (prefix);
    }

    /**
     * Getter method
     */
    public String 	getUname() {
        return (uname);
    }

    /**
     * Returns the certificate valid-from date time
     * */
    public long getValidFromLong() {
        return(certificate.getNotBefore().getTime());
    }

    /**
     * Getter method
     */
    public X509Certificate getX509Certificate() {
        return (certificate);
    }

    /**
     * Returns if this certificate is valid
     */
    public boolean isValid() {
        return (CertStatus.CERT_VALID == checkValidity());
    }

    public boolean match(CertKey cKey) {
        if (cKey == null) {
            return (false);
        }

        CertKey cKey2 = new CertKey(this.getIssuerName(), this.getSubjectName());
        return (cKey2.equals(cKey));
    }
    /**
     * Name this certificate. Note this name cannot be changed
     */
    public boolean setUname(String Uname) {
        if (uname != null) {
            return (false);
        }
        uname = Uname;
        uname = uname.replace(".", " ");
        logDebug("setUname(): ", "Setting Uname: " + uname);
        return(true);
    }

    /**
     * Stringify method
     */
    public String toString() {
        return (certificate.toString() +
                (((uname != null)? "\nUname: " + uname + "\n" : "")));
    }

    private static void logDebug(String fun, String msg) {
        Logger2.d("OM.Certificate", fun + msg);
    }

    private static void logError(String fun, String msg) {
        Logger2.e("OM.Certificate", fun + msg);
    }

    private static void  logEntry(String fun)  {
        Logger2.i("OM.Certificate", fun + "Entry");
    }

    private static void  logExit(String fun)  {
        Logger2.i("OM.Certificate", fun + "Exit");
    }

    private static void  logExitWith(String fun, String msg)  {
        Logger2.i("OM.Certificate", fun + "Exit: " + msg);
    }
}
