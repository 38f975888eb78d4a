/*
 * Identifies a certificate by its issuer and subject names, either given as two strings or parsed
 * from the canonical string that toCanonicalString() produces by joining them with a fixed
 * delimiter. Equality and hashing use both names, so keys can serve as map or set entries.
 */
package app.certstore;

import android.util.Log;

import java.util.Scanner;

public class CertKey {
    public String issuedBy = null;
    public String issuedTo = null;

    /**
     * Both names must be non-null; equals(CertKey) and hashCode() use them without further checks.
     */
    CertKey(String by, String to) {
        if (by == null || to == null) {
            Log.d("OM.CertKey", "CertKey(by, to): Issued by/Issued to is null");
            throw new RuntimeException("CertKey(): Invalid args");
        }

        issuedBy = by;
        issuedTo = to;
    }

    public CertKey(String canonical) {
        if (canonical == null) {
            Log.d("OM.CertKey", "CertKey(canonical): String is null");
            throw new RuntimeException("CertKey(): Invalid args");
        }

        Log.d("OM.CertKey", "CertKey(canonical): Input: " + canonical);

        // The canonical form must split into exactly two tokens; a missing second token or any
        // third token throws RuntimeException.
        Scanner scan = new Scanner(canonical).useDelimiter("<__Acme_Cert_Key_Delimiter__>");

        if (scan.hasNext()) {
            issuedBy = scan.next();
        } else {
            Log.d("OM.CertKey", "CertKey(canonical): No Issued by");
            throw new RuntimeException("CertKey(): Invalid args");
        }


        if (scan.hasNext()) {
            issuedTo = scan.next();
        } else {
            Log.d("OM.CertKey", "CertKey(canonical): No Issued to");
            throw new RuntimeException("CertKey(): Invalid args");
        }

        if (scan.hasNext()) {
            Log.d("OM.CertKey", "CertKey(canonical): Extra arguments");
            throw new RuntimeException("CertKey(): Invalid args");
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return (false);
        }

        if (this == o) {
            return (true);
        }

        if (o.getClass() != CertKey.class) {
            return (false);
        }
        // The cast selects the equals(CertKey) overload at compile time, so this call does not
        // recurse.
        return (equals((CertKey)o));
    }

    @Override
    public int hashCode() {
        // Concatenation keeps hashes consistent with equals, though different splits collide:
        // ("ab","c") and ("a","bc") share a hash but are not equal.
        return ((issuedBy + issuedTo).hashCode());
    }

    public String toCanonicalString() {
        String ret = (issuedBy + "<__Acme_Cert_Key_Delimiter__>" + issuedTo);
        return (ret);
    }

    public String toString() {
        return ("Issued By: " + issuedBy + "Issued To: " + issuedTo);
    }

    public boolean equals(CertKey other) {
        if (other == null) {
            return(false);
        }

        boolean ret = ((issuedBy.equals(other.issuedBy) && (issuedTo.equals(other.issuedTo))));
        return (ret);
    }

}
