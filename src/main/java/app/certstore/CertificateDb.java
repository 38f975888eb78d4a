/*
 * Stores certificate records in a SQLite table and reads them back, choosing SQL strings by schema
 * version. The schema array holds one row per version with five entries: create, insert, column
 * list, an id selection fragment and drop; getSchemaIndex() maps the version to a row and
 * getExecString() picks an entry. insert() and query() convert between the database and CertRecord
 * objects, through CertRecord.bind() on the way in and CertDbFactory on the way out. The public
 * methods are synchronized on the instance and share one lazily compiled insert statement.
 */
package app.certstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.certstore.CertDbFactory.DbVersion;
import app.util.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class CertificateDb {

    private String tableName = "om_cert_table";
    private String dbFileName = "cert.db";
    private DbVersion version = DbVersion.VERSION_INVALID;
    /**
     * Built at field initialization from the default tableName, so the public constructor gets the
     * om_cert_table strings; the protected constructor replaces both the table name and the
     * schema.
     */
    private String schema[][] = {
            {"create table " + tableName + " (id integer primary key autoincrement, issued_by text, issued_to text, uname text, cert blob)",
                    "insert into " + tableName + " (issued_by, issued_to, uname, cert) values (?,?,?,?)",
                    "id,issued_by,issued_to,uname,cert", "id=",
                    "drop table " + tableName
            }
    };

    static protected void Debug(String fun, String msg) {
        Logger2.d("OM.CertificateDb", fun + msg);
    }

    static protected void Entry(String fun) {
        Logger2.d("OM.CertificateDb", fun + "Entry");
    }
    static protected void Entry(String fun, String msg) {
        Logger2.d("OM.CertificateDb", fun + "Entry: " + msg);
    }
    static protected void Exit(String fun) {
        Logger2.d("OM.CertificateDb", fun + "Exit");
    }
    static protected void Exit(String fun, String msg) {
        Logger2.d("OM.CertificateDb", fun + "Exit: " + msg);
    }

    static protected void Error(String fun, String msg) {
        Logger2.e("OM.CertificateDb", fun + msg);
    }

    /**
     * onCreate() runs when the database is first created; an SQLiteException there is only logged,
     * so a failed create shows up later as errors from insert() or query().
     */
    private class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public void onCreate(SQLiteDatabase db) {
            Entry("OpenHelper.onCreate(): ");
            try {
                db.execSQL(getExecString(0));
            } catch (SQLiteException e) {
                Error("OpenHelper.onCreate(): ", e.getMessage());
                e.printStackTrace();
                Error("OpenHelper.onCreate(): ", "SQLite Exception");

            } finally {
                Exit("OpenHelper.onCreate(): ");
            }
        }

        /**
         * Only logs the old and new version numbers; the table is left unchanged on upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
            Entry("OpenHelper.onUpgrade(): ", String.format("Entry: from %d to %d", arg1, arg2));
            Exit("OpenHelper.onUpgrade(): ");
        }

    }

    private Context context = null;
    private DbOpenHelper helper = null;
    /**
     * Compiled on the first insert() and reused afterwards, bound anew for each record.
     */
    private SQLiteStatement	insertStatement = null;



    /**
     * VERSION_1 selects schema row 0; every other version gives -1, which getExecString() turns
     * into a RuntimeException.
     */
    private int getSchemaIndex() {
        int idx = -1;
        switch(version) {
            case VERSION_1: {
                idx = 0;
                Debug("getSchemaIdx: " , "Version 1 schema");
                break;
            }
            default: {
                idx = -1;
                Debug("getSchemaIdx: " , "Invalid schema version");
                break;
            }
        }
        return (idx);
    }

    private String getExecString(int type) {
        String exec = null;
        int idx = getSchemaIndex();
        Entry("getDbExecStr(): ");
        Debug("getDbExecStr(): ", "Type: " + type);
        Debug("getDbExecStr(): ", "Index: " + idx);

        if (idx < 0) {
            Exit("getDbExecStr(): ", "Index is invalid");
            throw new RuntimeException("Index is invalid");
        }

        // Accepts 0 to 4, the five entries of a schema row; e.g. type 1 with VERSION_1 returns
        // schema[0][1], the insert string.
        if ((type < 0) || (type > 4)) {
            Exit("getDbExecStr(): ", "Type is invalid");
            throw new RuntimeException("Type is invalid");
        }

        exec = schema[idx][type];
        Exit("getDbExecStr(): ", "Exec String: " + exec);
        return (exec);
    }

    /**
     * Splits a comma-separated list into an array; the version-1 list
     * "id,issued_by,issued_to,uname,cert" yields five names whose order fixes the cursor indexes 0
     * to 4 used by query().
     */
    private String[] splitColumns(String in) {
        List <String> list = new ArrayList<String>();

        Scanner scan = new Scanner(in).useDelimiter(",");
        Entry("getColumns(): ");
        while (scan.hasNext()) {
            list.add(scan.next());
        }

        scan.close();
        String [] cols = new String [list.size()];

        for(int i = 0; i < list.size(); i++) {
            cols[i] = list.get(i);
            Debug("getColumns(): ", "Adding column: " + cols[i]);
        }

        Exit("getColumns(): ");
        return (cols);
    }

    /**
     * getWritableDatabase() hands back the helper's open database, so begin, mark and end act on
     * the same transaction.
     */
    private void beginDbTransaction() {
        Entry("beginDbTransaction(): ");
        helper.getWritableDatabase().beginTransaction();
        Exit("beginDbTransaction(): ");
    }

    private void markTransactionSuccessful() {
        Entry("successfulDbTransaction(): ");
        helper.getWritableDatabase().setTransactionSuccessful();
        Exit("successfulDbTransaction(): ");
    }

    private void endDbTransaction() {
        Entry("endDbTransaction(): ");
        helper.getWritableDatabase().endTransaction();
        Exit("endDbTransaction(): ");
    }

    protected CertificateDb(Context context, String tableName, String dbFileName, String [][] schema, DbVersion version) {
        Entry("CertificateDb(): ");
        this.context = context;
        this.tableName = tableName;
        this.dbFileName = dbFileName;
        this.schema = schema;
        this.version = version;
        // The enum ordinal becomes the SQLiteOpenHelper version, so VERSION_1 opens as database
        // version 1; reordering DbVersion would change the stored version number.
        helper = new DbOpenHelper(this.context, this.dbFileName, null, version.ordinal());
        Exit("CertificateDb(): ");
    }

    public CertificateDb(Context context, DbVersion lversion) {
        Entry("CertificateDb(): ");
        this.context = context;
        this.version = lversion;
        helper = new DbOpenHelper(this.context, this.dbFileName, null, version.ordinal());
        Exit("CertificateDb(): ");
    }

    public synchronized boolean insert(CertRecord cRecord){
        Entry("insert(): ");
        Debug("insert(): ",  cRecord.toString());

        boolean inTransaction = false;
        try {
            if (insertStatement == null) {
                Debug("insert(): ", "Getting writable db");
                insertStatement = helper.getWritableDatabase().compileStatement(getExecString(1));
            }

            // From here on, any exit that skips markTransactionSuccessful(), including the early
            // return on a failed insert or a thrown exception, makes the finally block end the
            // transaction without success, which rolls the insert back.
            beginDbTransaction();
            inTransaction = true;
            cRecord.bind(insertStatement);

            // executeInsert() returns the new row id, or -1 when the insert fails.
            if (insertStatement.executeInsert() < 0) {
                Exit("insert(): ", "Insertion failed");
                return (false);
            }

            markTransactionSuccessful();
        } catch (SQLiteException e) {
            Error("insert(): ",  e.getMessage());
            e.printStackTrace();
            Error("insert(): ", "SQLite Exception");
            return (false);
        } catch(RuntimeException e) {
            Error("insert(): ",  e.getMessage());
            e.printStackTrace();
            Error("insert(): ", "Runtime exception");
            return (false);
        }
        finally {
            // The flag keeps endTransaction() from running when beginTransaction() was never
            // reached, e.g. when compiling the statement failed.
            if (inTransaction) {
                endDbTransaction();
            }
        }
        Exit("insert(): ");
        return (true);
    }

    /** Deletes every row of the table. */
    public synchronized void clear() {
        // A null where clause makes delete() remove all rows; the table itself stays.
        helper.getWritableDatabase().delete(tableName, null, null);
    }

    public synchronized CertRecordList query() {
        CertRecordList cRecords = new CertRecordList();
        Cursor cursor = null;
        Entry("query(): ");
        try {
            // Distinct query over the schema's column list; the selection matches every non-NULL
            // issued_by, since NULL LIKE '%' is not true in SQL.
            cursor = helper.getReadableDatabase().query(true, tableName, splitColumns(getExecString(2)), "issued_by like '%'",

                    null,  null, null, null, null);

            while (cursor.moveToNext()) {
                // Cursor columns follow splitColumns() order: 0 id, 1 issued_by, 2 issued_to, 3
                // uname, 4 cert.
                CertRecord cRecord = CertDbFactory.getDb(version,cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getBlob(4));
                if (cRecord != null) {
                    Debug("query(): ", "Adding: " + cRecord.toString());
                    cRecords.add(cRecord);
                } else {
                    // This RuntimeException is not caught below, so it leaves query() after the
                    // finally block closes the cursor.
                    throw new RuntimeException("query(): Failed to generate Cert DB, version: " + version);
                }

            }
        } catch (SQLiteException e) {
            Error("query(): ",  e.getMessage());
            e.printStackTrace();
            Exit("query(): ", "SQLite Exception");
            // An SQLite failure discards the rows read so far, so callers get an empty list rather
            // than a partial one.
            cRecords.clear();
            return (cRecords);
        } finally {
            if (cursor != null) {
                Debug("query(): ", "Closing cursor");
                cursor.close();
            }
        }

        Exit("query(): ");
        return (cRecords);
    }

}
