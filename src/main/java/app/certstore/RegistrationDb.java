/*
 * Reuses CertificateDb with the same version-1 column layout but a separate table,
 * om_registration_table, in its own file, cert_reg.db, through the protected constructor.
 */
package app.certstore;

import android.content.Context;

public class RegistrationDb extends CertificateDb{

    /**
     * The table name is written into each string directly and matches the name passed to super.
     */
    static private String schema2[][] = {
            {"create table om_registration_table (id integer primary key autoincrement, issued_by text, issued_to text, uname text, cert blob)",
                    "insert into om_registration_table (issued_by, issued_to, uname, cert) values (?,?,?,?)",
                    "id,issued_by,issued_to,uname,cert", "id=",
                    "drop table om_registration_table"
            }
    };


    public RegistrationDb(Context context, CertDbFactory.DbVersion version) {

        super(context, "om_registration_table", "cert_reg.db", schema2, version);
    }

}
