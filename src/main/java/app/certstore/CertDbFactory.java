/*
 * Maps a schema version to the matching CertRecord implementation, so CertificateDb can build
 * records from query rows without naming the concrete class.
 */
package app.certstore;

import android.util.Log;

public class CertDbFactory {

    public enum DbVersion {
        VERSION_INVALID,
                VERSION_1;
    }

    public static CertRecord getDb(DbVersion version, long row, String issuedBy, String issuedTo, String uname, byte [] cert){
        CertRecord db = null;

        // Only VERSION_1 builds a record; VERSION_INVALID or any other value logs and returns
        // null, which query() treats as an error.
        switch(version) {
            case VERSION_1: {
                Log.d("CertDbFactory", "getDb(): Instantiating version: " + version);
                db = new CertDbVersion1(version, row, issuedBy, issuedTo, uname, cert);
                break;
            }

            default: {
                Log.d("CertDbFactory", "getDb(): Unable to instantiate version: " + version);
                break;
            }
        }
        return (db);
    }
}
