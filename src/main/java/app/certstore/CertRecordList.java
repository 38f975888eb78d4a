/*
 * Named list type for the records that CertificateDb.query() returns.
 */
package app.certstore;

import java.util.ArrayList;

public class CertRecordList extends ArrayList<CertRecord>{

}
