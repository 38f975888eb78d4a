/*
 * Holds one certificate row of the version-1 table in memory and writes it into the insert
 * statement of CertificateDb. The factory creates it from query cursor columns, and insert() calls
 * bind() with the compiled statement.
 */
package app.certstore;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.util.StringUtils;

public class CertDbVersion1 extends CertRecord{

    static private final CertDbFactory.DbVersion VERSION = CertDbFactory.DbVersion.VERSION_1;
    private String issuedBy = null;
    private String issuedTo = null;
    private String uname = null;
    private byte [] cert = null;
    /**
     * Row id from the table's id column; only toString() reads it, and bind() never writes it
     * because the table autoincrements id.
     */
    private long rowId = -1;

    CertDbVersion1(CertDbFactory.DbVersion version, long row, String issuedBy, String issuedTo, String uname, byte [] cert) {

        super(version);
        Log.d("OM.CertDbVersion_1", "CertDbVersion_1()");

        this.rowId = row;
        this.issuedBy = issuedBy;
        this.issuedTo = issuedTo;
        this.uname = uname;
        this.cert = cert;
    }

    public void bind(SQLiteStatement statement) {
        Log.d("OM.CertDbVersion_1", "bind()");

        // Indexes 1 to 4 follow the placeholder order of the version-1 insert string: issued_by,
        // issued_to, uname, cert. The three text values go through StringUtils.null2Empty first;
        // the cert bytes are bound as they are.
        statement.bindString(1, StringUtils.null2Empty(getIssuedBy()));
        statement.bindString(2, StringUtils.null2Empty(getIssuedTo()));
        statement.bindString(3, StringUtils.null2Empty(getUname()));
        statement.bindBlob(4, getCert());

    }

    public byte [] getCert() {
        Log.d("OM.CertDbVersion_1", "getCert()");
        return (this.cert);
    }

    public String getIssuedBy() {
        Log.d("OM.CertDbVersion_1", "getIssuedBy()");
        return (issuedBy);
    }

    public String getIssuedTo() {
        Log.d("OM.CertDbVersion_1", "getIssuedTo()");
        return (issuedTo);
    }

    public String getUname() {
        Log.d("OM.CertDbVersion_1", "getUname()");
        return (uname);
    }

    public String toString() {
        return ("Row: " + rowId + " Issued By: " + issuedBy + " Issued To: " + issuedTo + " Uname: " + uname + " Version: " + VERSION);
    }


}
