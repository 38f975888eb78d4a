/*
 * Abstract base for one stored certificate row: subclasses bind their fields into an insert
 * statement and expose the cert bytes and uname.
 */
package app.certstore;

import android.database.sqlite.SQLiteStatement;

import app.certstore.CertDbFactory.DbVersion;

public abstract class CertRecord {
    static private final DbVersion VERSION = DbVersion.VERSION_INVALID;
    CertRecord(DbVersion version) {
    }

 abstract public void		bind(SQLiteStatement statement);
    abstract public byte []	getCert();

    abstract public String 		getUname();

}
