/*
 * Manages certificates in two stages: registering and then installing. Registering parses a .cer
 * or .crt file into a CertificateInfo, gives it a unique name built from a persisted suffix,
 * writes it to the registration database and adds it to the static registered list. Installing
 * writes every registered cert to the key database, clears the registration database and rebuilds
 * all state through initialize(). The in-memory cert table maps each CertKey to a list sorted by
 * valid-from date and is loaded from the key database. Lookups return the first entry in that list
 * that matches the key and is still valid. Instance methods that touch the table are synchronized
 * on the manager, while the registered list is a static field shared by every instance.
 */
package app.certstore;

import android.content.Context;

import app.connectivity.profile.AppSettings;

import app.util.Logger2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Create one manager per Context; its constructor loads both databases, so the first lookup
 * already sees persisted certs.
 */
public class CertificateManager {

    /*
     * Maps each cert key to the list of certs stored under it.
     * Each list is kept ordered by valid-from date, oldest first.
     */
    private Map <CertKey, LinkedList <CertificateInfo>> certTable = null;

    // Registered certificates
    private         static LinkedList<CertificateInfo>  registeredCerts = new  LinkedList<> ();
    private         Context                             context         = null;
    /**
     * Gates the table dumps and the per-add detail messages in addCert; entry and exit logging is
     * not affected by it.
     */
    private         boolean                             debugLogging    = true;
    /**
     * Used only as the starting size of the map built by restoreFromDb.
     */
    private         int                                 initialCapacity = 16;
    /**
     * Supplies the number that appendSuffix attaches to a cert's prefix to form its unique name.
     */
    private         AppSettings suffixStore     = null;
    /**
     * Passed to both database constructors and to CertDbFactory.getDb, so records are written and
     * read with the same layout.
     */
    private final   CertDbFactory.DbVersion             dbVersion       = CertDbFactory.DbVersion.VERSION_1;
    /**
     * Holds installed certs and is the source that restoreFromDb rebuilds the table from.
     */
    private         CertificateDb                       keyDao          = null;
    /**
     * Holds certs registered but not yet installed; installRegisteredCerts clears it once every
     * cert has been written to keyDao.
     */
    private         RegistrationDb                      registeredDao   = null;

    public CertificateManager(Context context) {
        logEntry("CertificateManager(): ");

        this.context = context;

        // Starts empty; initialize() replaces it only when the key database has entries, so with
        // an empty database this map is the table.
        certTable       = new HashMap <CertKey, LinkedList <CertificateInfo>> ();
        suffixStore     = AppSettings.getInstance(context);
        keyDao          = new CertificateDb(this.context, dbVersion);
        registeredDao   = new RegistrationDb(this.context, dbVersion);

        // Must run after both database objects exist, since it queries them. It also overwrites
        // the static registered list, so creating a manager replaces the list any other instance
        // was holding.
        initialize();

        logExit("CertificateManager(): ");
    }

    // Insert number to create a unique name
    private synchronized String appendSuffix(String alias) {
        logEntry("appendSuffix(): ");
        // This method reads the suffix but does not advance it, so names differ between calls only
        // if getSuffix returns a different value each time.
        long suffix = suffixStore.getSuffix();
        logMessage("appendSuffix(): ", "Current suffix: " + suffix);
        // For example, prefix "RootCA" with suffix 7 gives "RootCA_i7".
        String full = alias + "_i" + suffix;
        logExitMessage("appendSuffix(): ", "Uname: " + full);
        return full;
    }

    private static void logEntry(String msg) {
        Logger2.d(TAG, msg + "Entry");
    }

    private static void logExit(String msg) {
        Logger2.d(TAG, msg + "Exit");
    }

    /********************************************************
     * Public methods
     ********************************************************/

    // Does the work
    public static CertificateInfo getCert(byte[] certArray) {
        logEntry("getCert(byte[]): ");

        // A null array gives null, the same result as a parse failure, so callers cannot tell the
        // two apart.
        if(null == certArray) {
            logExitMessage("getCert(byte[]): ", "Array is null");
            return null;
        }

        CertificateInfo ret = null;

        // Only RuntimeException from the constructor is turned into a null result.
        try {
            ret = new CertificateInfo(certArray);
            logMessage("getCert(byte[]): ", "Was able to instantiate cert");
        } catch (RuntimeException e) {
            logMessage("getCert(byte[]): ", e.getMessage());
            e.printStackTrace();
            logExitMessage("getCert(byte[]): ", "Unable to instantiate cert");
            return null;
        }

        logExit("getCert(byte[]): ");
        return ret;
    }

    public static CertificateInfo getCert(File cert) throws IOException {
        logEntry("getCert(File): ");

        CertificateInfo ret = null;
        // Null input returns null, while a bad file name throws; callers must handle both
        // outcomes.
        if(null == cert) {
            logExitMessage("getCert(File): ", "File is null");
            return ret;
        }

        String filename = cert.getName();

        // The check is case-sensitive, so a name such as "ca.CER" is rejected with IOException
        // before any parsing.
        if (!(filename.endsWith(".cer") || filename.endsWith(".crt"))) {
            throw new IOException("Invalid cert filename suffix");
        }

        // Parse failures give null rather than an exception, unlike the name check above.
        try {
            ret = new CertificateInfo(cert);

            logMessage("getCert(File): ", "Was able to instantiate cert: " + cert);
        } catch (RuntimeException e) {
            logMessage("getCert(File): ", e.getMessage());

            e.printStackTrace();

            logExitMessage("getCert(File): ", "Unable to instantiate cert: " + cert);

            return ret;
        }

        logExit("getCert(File): ");
        return ret;
    }

    public static CertKey getKey(File certFile) throws IOException {
        logEntry("getKey(): ");

        CertificateInfo cert = null;

        try {
            cert = getCert(certFile);
        } catch (IOException e) {
            logExitMessage("getKey(): ", e.getMessage());
            throw e;
        }

        if(null == cert) {
            logExitMessage("getKey(): ", "Unable to generate cert from file");
            return null;
        }

        logMessage("getKey(): ", "Found valid key for: " + certFile);

        // The key comes from the parsed cert, not from the file name.
        CertKey ret = cert.getCertKey();

        logExitMessage("getKey(): ", "Returned key: " + ret);
        return ret;
    }

    public static boolean needToInstallCerts() {
        // True while at least one registered cert awaits install. Because the list is static, this
        // reflects whatever list the last initialize() call loaded.
        return ! registeredCerts.isEmpty();
    }

    /* Returns the first cert stored under the key that matches it and is
     * still valid (i.e. not expired), or null if there is none.
     * An empty list for the key is removed from the table.
     */
    public synchronized CertificateInfo getValidCert(CertKey key) {
        logEntry("getValidCert(): ");

        // Handle null
        if(null == key) {
            logExitMessage("getValidCert(): ", "Key is null");
            return null;
        }

        // Dumps the whole table before the lookup when debugLogging is set.
        debugCertTablePrettyPrint(certTable);

        // Handle not found
        if(null == certTable.get(key)) {
            logExitMessage("getValidCert(): ", "Key not found: " + key);
            return null;
        }

        // Handle empty
        if(true == certTable.get(key).isEmpty()) {
            logExitMessage("getValidCert(): ", "List is empty. Removing key");
            certTable.remove(key);
            return null;
        }

        // Because each list is sorted oldest valid-from first, the result is the earliest-starting
        // cert that matches the key and is not expired. The result is null when every match has
        // expired.
        CertificateInfo ret = findCert(key, certTable.get(key));

        return ret;
    }

    public synchronized String getValidCertUname(CertKey key) {
        logEntry("getValidCertUname(): ");
        String uname = null;

        // Handle null
        if(null == key) {
            logExitMessage("getValidCertUname(): ", "Key is null");
            return uname;
        }

        debugCertTablePrettyPrint(certTable);

        // Handle not found
        if(null == certTable.get(key)) {
            logExitMessage("getValidCertUname(): ", "Key not found: " + key);
            return uname;
        }

        // Handle empty
        if(true == certTable.get(key).isEmpty()) {
            logExitMessage("getValidCertUname(): ", "List is empty. Removing key");
            certTable.remove(key);
            return uname;
        }

        String     cidURI  = "keystore://CACERT_";
        CertificateInfo cert    = findCert(key, certTable.get(key));

        // The result stays null when no entry matches and is valid, for instance when every cert
        // under the key has expired.
        if(null != cert) {
            uname = cidURI + cert.getUname();
        }

        debugCertTablePrettyPrint(certTable);

        logExitMessage("getValidCertUname(): ", "Exit: Uname = " + ((null == uname)? "NULL. NO MATCH FOUND!" : uname));
        return uname;
    }

    // Registers every .cer/.crt file in the directory. A non-directory is registered as a single file.
    public synchronized boolean registerCertDirForInstall(File certSrc) {
        logEntry("registerCertDirForInstall(): ");

        // Handle null
        if(null == certSrc) {
            logExitMessage("registerCertDirForInstall(): ", "Directory is null");
            return false;
        }

        // If src is not a dir, try to install src as a file
        if (!certSrc.isDirectory()) {
            logExitMessage("registerCertDirForInstall(): ", "Not a directory. Try installing as a file");
            return registerCertFileForInstall(certSrc);
        }

        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The match is case-sensitive and must agree with the suffix check in
                // getCert(File), or listed files would fail registration.
                return name.endsWith(".cer") || name.endsWith(".crt");
            }
        };

        // File.list returns null when the directory cannot be read. An empty directory gives an
        // empty array, and the method then returns true with nothing registered.
        String[] certNames = certSrc.list(filenameFilter);

        // Handle no files
        if (null == certNames) {
            logExitMessage("registerCertDirForInstall(): ", "No files in directory");
            return false;
        }

        // Handle files
        for (int i = 0; i < certNames.length; i++) {
            // The path is built with a "/" separator between the directory and the listed name.
            File cert = new File(certSrc + "/" + certNames[i]);

            // Handle a failure
            if (!registerCertFileForInstall(cert)) {
                logExitMessage("registerCertDirForInstall(): ", "Failed to register file: " + cert);
                return false;
            }
        }

        // No failures. All done
        logExitMessage("registerCertDirForInstall(): ", "Registered files in: " + certSrc);
        return true;
    }

    // Registers the cert file for install and stores it in the registration db
    public synchronized boolean registerCertFileForInstall(File cert) {
        logEntry("registerCertFileForInstall(): ");

        // Handle null
        if(null == cert) {
            logExitMessage("registerCertFileForInstall(): ", "File is null");
            return false;
        }

        logMessage("registerCertFileForInstall(): ", "Registering file: " + cert);

        CertificateInfo newCert = null;

        // Handle cert not instantiated
        try {
            // IOException here means the name did not end in .cer or .crt; a parse failure arrives
            // as null below instead.
            newCert = getCert(cert);
        } catch (IOException e) {
            logExitMessage("registerCertFileForInstall(): ", e.getMessage());
            return false;
        }

        // Handle failure instantiating cert
        if(null == newCert) {
            logExitMessage("registerCertFileForInstall(): ", "Unable to create cert. File: " + cert);
            return false;
        }

        // Handle already installed cert
        CertKey key = newCert.getCertKey();
        // Only installed certs under the same key are checked. A key with no list passes null,
        // which findMatch treats as not found. An already installed cert counts as success, so a
        // directory scan keeps going.
        if(true == findMatch(newCert, certTable.get(key))) {
            logExitMessage("registerCertFileForInstall(): ", "Cert is already installed. File: " + cert);
            return true;     // Already installed
        }

        // Handle already registered cert
        for(CertificateInfo registeredCert : registeredCerts) {
            if(newCert.equals(registeredCert)) {
                logExitMessage("registerCertFileForInstall(): ", "Already registered file: " + cert);
                return true;
            }
        }

        // Register cert
        newCert.setUname(appendSuffix(newCert.getPrefix()));
        commit(registeredDao, newCert.getCertKey(), newCert);

        logExit("registerCertFileForInstall(): ");
        // Indicate success
        return registeredCerts.add(newCert);
    }

    // Installs the registered certs: each moves from the registration db into the key db and the cert table
    public synchronized void installRegisteredCerts() {
        logEntry("installRegisteredCerts(): ");

        // Each registered cert is copied into the key database with the name it received at
        // registration.
        for (CertificateInfo cert : registeredCerts) {
            commit(keyDao, cert.getCertKey(), cert);
        }
        // Cleared only after every insert succeeds. An insert that throws leaves both the
        // registration database and the registered list intact.
        registeredDao.clear();
        // Reloads the table from the key database and the registered list from the now-empty
        // registration database. Installed certs reach the table only through this reload, and
        // needToInstallCerts then returns false.
        initialize();

        logExit("installRegisteredCerts(): ");
    }

    // Adds the cert of a db entry to the table, keeping the key's list sorted by valid-from date
    private synchronized boolean addCert(Map<CertKey, LinkedList<CertificateInfo>> table, CertRecord dbElement) {
        logEntry("add(Map, Certificate): ");

        // Handle null
        if(null == table || null == dbElement) {
            logExitMessage("add(Map, Certificate): ", (null == table)? "Exit: Table is null" : "Exit: dbElement is null");
            return false;
        }

        CertificateInfo element;
        try {
            byte[] cert = dbElement.getCert();
            // The stored bytes are parsed again here. A failure is rethrown as a new
            // RuntimeException with only the message, which aborts restoreFromDb and, through it,
            // the constructor.
            element = new CertificateInfo(cert);
        }
        catch(RuntimeException e) {
            logExitMessage("add(Map, Certificate): ", e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        CertKey key = element.getCertKey();

        debugCertTablePrettyPrint(table);

        // Handle previously unknown principal
        if (!table.containsKey(key)) {
            if(debugLogging) {
                logMessage("add(Map, Certificate): ", "Adding list for Issued by/to: " + key.toString());
            }
            table.put(key, new LinkedList<CertificateInfo>());
        }
        else if(true == findMatch(element, table.get(key))) {
            logExitMessage("add(Map, Certificate): ", "Cert is already registered");
            return true;
        }

        // The name comes from the database record rather than from the parsed cert, keeping names
        // stable across restarts.
        element.setUname(dbElement.getUname());

        // Handle add failure
        if(false == table.get(key).add(element)) {
            return false;
        }
        else {

            if(debugLogging) {
                logMessage("add(Map, Certificate): ", "Adding to key: " + key.toString());
                logMessage("add(Map, Certificate): ", "Adding cert: " + element.toString());
            }
            /*
             * Sort the list. Earlier to later
             */
            Collections.sort(table.get(key), new Comparator<CertificateInfo>() {
                @Override
                public int compare(CertificateInfo lhs, CertificateInfo rhs) {
                    // The explicit three-way comparison avoids the overflow that subtracting two
                    // longs and narrowing the result to int could cause.
                    return (lhs.getValidFromLong() < rhs.getValidFromLong())
                            ? -1
                            : (lhs.getValidFromLong() == rhs.getValidFromLong())
                                ? 0
                                : 1;
                }
            });

            debugCertTablePrettyPrint(table);

            // Indicate success
            logExit("add(Map, Certificate): ");
            return true;
        }
    }

    /********************************************************
     * Non-public constants and methods
     ********************************************************/

    private static final String TAG = "OM.CertificateManager";

    /********************************************************
     * Private methods
     ********************************************************/

    // Logs a message prefixed with the invoker
    private static void logMessage(String invoker, String msg) {
        Logger2.d(TAG, invoker + msg);
    }

    // Logs an exit message prefixed with the invoker
    private static void logExitMessage(String invoker, String msg) {
        Logger2.d(TAG, invoker + "Exit: " + msg);
    }

    // Transient util to pretty print a linked list of Certificates
    private synchronized void debugListPrettyPrint(LinkedList<CertificateInfo> element) {
        // Counts entries so each printed cert gets a numbered header starting at 0.
        int i = 0;
        if(null == element) {
            return;
        }
        for(ListIterator<CertificateInfo> it = element.listIterator(); it.hasNext();) {
            String tmp = it.next().toString();
            logMessage("debugListPrettyPrint(): ", "Certificate " + i + "\n");
            logMessage("debugListPrettyPrint(): ", tmp);
            logMessage("debugListPrettyPrint(): ", "\n*****************************\n");
            i++;
        }
    }

    // Transient util to pretty print a CertTable entry
    private synchronized void debugCertTablePrettyPrint(Map<CertKey, LinkedList<CertificateInfo>> certTable) {
        // With debugLogging off nothing is printed. The list printer itself is not gated, but its
        // only caller is this method.
        if(!debugLogging) {
            return;
        }

        for(Map.Entry <CertKey, LinkedList<CertificateInfo>> item : certTable.entrySet()) {
            logMessage("debugCertTablePrettyPrint(): ", "- - - - - - - - - - - - - - -");
            logMessage("debugCertTablePrettyPrint(): ", item.getKey().toString());
            logMessage("debugCertTablePrettyPrint(): ", "-----------------------------");
            debugListPrettyPrint(item.getValue());
        }
    }

    // Returns the first cert in the list that matches the key and is still valid, or null
    private synchronized CertificateInfo findCert(CertKey principal, LinkedList<CertificateInfo> certList) {
        logEntry("findCert(): ");

        // Handle null
        if((null == certList) || null == principal) {
            logExitMessage("findCert(): ", (null == certList)? "Exit: List is null" : "Exit: Key is null");
            return null;
        }

        CertificateInfo retCert = null;

        // Handle not null
        for(ListIterator<CertificateInfo> it = certList.listIterator(); it.hasNext();) {
            CertificateInfo cert = it.next();
            // Find corresponding entry
            if(true == cert.match(principal) && cert.isValid()) {
                retCert = cert;
                logMessage("findCert(): ", "Found entry: " + cert.toString());
                break;
            }
        }

        logExit("findCert(): ");
        return retCert;
    }

    // True if certEntry is already contained in list
    private synchronized boolean findMatch(CertificateInfo certEntry, LinkedList<CertificateInfo>certList) {
        logEntry("findMatch(): ");
        boolean bRet = false;

        // Handle null
        if((null == certList) || null == certEntry) {
            logExitMessage("findMatch(): ", (null == certList)? "Exit: List is null" : "Exit: Cert is null");
            return bRet;
        }

        // Handle not null
        ListIterator<CertificateInfo> it = certList.listIterator();
        logMessage("findMatch(): ", "List length: " + certList.size());
        for(;it.hasNext();) {
            CertificateInfo cert = it.next();
            // Find corresponding entry
            if(cert.equals(certEntry)) {
                bRet = true;
                logMessage("findMatch(): ", "Found matching certificate");
                break;
            }
        }

        logExit("findMatch(): ");
        return bRet;
    }

    /*
     * Restore the cert table and the registered certs from their databases
     */
    private synchronized void initialize() {
        logEntry("initialize(): ");

        Map<CertKey, LinkedList<CertificateInfo>> restoredCerts = restoreFromDb();

        // A null result means the key database was empty, so the current table is kept instead of
        // being replaced.
        if(null != restoredCerts) {
            certTable = restoredCerts;
            debugCertTablePrettyPrint(certTable);
        }

        // The static registered list is always replaced, even with an empty list, and this affects
        // every instance.
        registeredCerts = restoreRegFromDb();

        logExit("initialize(): ");
    }

    // Write a certificate entry to the given database
    private synchronized void commit(CertificateDb dao, CertKey certKey, CertificateInfo cert) {
        logEntry("commit(): ");

        // The record is built from the key's issuedBy and issuedTo parts, the cert's unique name
        // and its raw bytes, so the uname must be set before this call.
        CertRecord dbElement = CertDbFactory.getDb(dbVersion, -1L, certKey.issuedBy, certKey.issuedTo, cert.getUname(), cert.getBytes());

        // Handle failure to generate dbElement
        if(null == dbElement) {
            logExitMessage("commit(): ", "Failed to generate a db entry");
            return;
        }

        logMessage("commit(): ", "Adding entry into DB");
        try {
            dao.insert(dbElement);
        }
        catch(RuntimeException e) {
            logExitMessage("commit(): ", e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        logExit("commit(): ");
    }


    /*
     * Build the cert table from the entries of the key database; null if it is empty
     */
    private synchronized Map<CertKey, LinkedList<CertificateInfo>> restoreFromDb() {
        logEntry("restoreFromDb(): ");

        ArrayList<CertRecord> list = keyDao.query();

        // Handle empty database
        if(true == list.isEmpty()) {
            logExitMessage("restoreFromDb(): ", "Nothing returned from db");
            return null;
        }

        Map<CertKey, LinkedList<CertificateInfo>> restoredCerts = new HashMap<>(initialCapacity);

        for (CertRecord dbElement : list) {
            logMessage("restoreFromDb(): ", "Adding db entry: " + dbElement);

            // addCert returns false only when adding to the list fails. Duplicates report true,
            // and parse failures throw instead of returning false.
            if(false == addCert(restoredCerts, dbElement)) {
                logMessage("restoreFromDb(): ", "Unable to add entry");
            }
        }

        logExit("restoreFromDb(): ");
        return restoredCerts;
    }

    // Restore registered certificates if there are any
    private synchronized LinkedList<CertificateInfo> restoreRegFromDb() {
        // An empty list is returned for an empty database, so the registered list is never null
        // after initialize().
        LinkedList<CertificateInfo> restoredCerts = new LinkedList<>();

        logEntry("restoreRegFromDb(): ");

        ArrayList<CertRecord> list = registeredDao.query();

        // Handle empty database
        if(true == list.isEmpty()) {
            logExitMessage("restoreRegFromDb(): ", "Nothing returned from db");
            return restoredCerts;
        }

        for (CertRecord dbElement : list) {
            // Each stored record's bytes are parsed back into a cert through getCert(byte[]).
            CertificateInfo cert = getCert(dbElement.getCert());
            logMessage("restoreRegFromDb(): ", "Adding db entry: " + dbElement);

            // Restores the unique name given at registration, so it is not regenerated on restart.
            cert.setUname(dbElement.getUname());

            // LinkedList.add always returns true, so this message is never logged in practice.
            if(false == restoredCerts.add(cert)) {
                logMessage("restoreRegFromDb(): ", "Unable to add entry");
            }
        }

        logExit("restoreRegFromDb(): ");
        return restoredCerts;
    }

}
