/*
 * Holds an ordered copy of authentication credentials for connection attempts, plus an exclusive
 * flag from the caller. Callers step through it by index with get, which returns null past the
 * end, while other methods filter by access type, enable or disable records, or remove entries.
 * Every method except the constructors and the exclusive flag accessors synchronizes on this
 * object, so these reads and changes do not interleave.
 */
package com.sollevel.auth;

import android.content.Context;

import app.core.model.AccessType;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Conveniance class wrapping a list of auth records.
 * Provides an easy way to access a items in the list and also to find records
 * for a specific auth types
 */
public class AuthRecordList {
    // List of connection attemps to be made.
    private final ArrayList<AuthCredentials> records;
    private boolean exclusive;

    /**
     * Copies the caller's list so later changes to it do not alter this one; null gives an empty
     * list.
     */
    public AuthRecordList(List<AuthCredentials> recordList, boolean exclusive) {
        records = new ArrayList<AuthCredentials>();
        this.exclusive = exclusive;
        if (recordList != null) {
            records.addAll(recordList);
        }
        log();
    }

    /**
     * Duplicates by toString(context) are dropped only when fullUserName is true; otherwise every
     * record is kept. Unlike the other constructor, this one does not log the entries.
     */
    public AuthRecordList(Context context, List<AuthCredentials> recordList, boolean fullUserName, boolean exclusive) {
        records = new ArrayList<AuthCredentials>();
        this.exclusive = exclusive;
        Set<String> duplicateTest = new HashSet<String>();
        for (AuthCredentials record: recordList) {
            String str = record.toString(context);
            if (fullUserName && duplicateTest.contains(str)) {
                continue;
            }
            records.add(record);
            duplicateTest.add(str);
        }
    }

    /**
     * Keeps the first record whose access type is listed and removes each later one matching any
     * listed type. Example: [A X8021, B GIS, C X8021] with [X8021, GIS] keeps A and removes B and
     * C; the iterator's remove avoids a concurrent modification error.
     */
    public synchronized void discardRecords(final List<AccessType> accessTypes) {
        boolean firstItem = false;
        Iterator<AuthCredentials> authCredsIter = records.iterator();
        while (authCredsIter.hasNext()) {
            if (accessTypes.contains(authCredsIter.next().getAuthMethod())) {
                if (firstItem) {
                    authCredsIter.remove();
                } else {
                    firstItem = true;
                }
            }
        }
    }

    public synchronized void dropAllRecords() {
        records.clear();
    }

    public synchronized void enableAllRecords() {
        for (AuthCredentials record : records) {
            record.setEnabled(true);
        }
    }

    /**
     * Returns the authcredentials at the specified index
     * Get returns item or null if nothing given index
     *
     * @param    idx               position in list
     * @return                       authCredential in that position
     */
    public synchronized AuthCredentials get(int idx) {
        // -1 means no index and gives null without touching the list.
        if (idx == -1) {
            return null;
        }

        if (idx < records.size()) {
            return records.get(idx);
        } else {
            // We have retrived all items in records so we 
            // inform the caller.  
            return null;
        }
    }

    public synchronized List<AuthCredentials> getAllRecords() {
        // Returns a new list, so adding or removing on it leaves this one unchanged; the
        // credential objects are shared.
        return new ArrayList<AuthCredentials>(records);
    }

    public synchronized List<AuthCredentials> getAuthRecordsForAuthMethod(AccessType authType) {
        ArrayList<AuthCredentials> restrictedAuthRecords = new ArrayList<AuthCredentials>();
        for (AuthCredentials record : records) {
            if (record.getAuthMethod() == authType) {
                restrictedAuthRecords.add(record);
            }
        }
        return restrictedAuthRecords;
    }

    public synchronized String getLogString() {
        StringBuffer readableList = new StringBuffer();
        int authRecordIdx = 0;
        for (AuthCredentials record : records) {
            readableList.append(String.format("Network:%s -AuthRecord(%s)  => %s\n",
                    record.getNwRecord().getSsid(), authRecordIdx, record.getAuthMethod().name()));
            authRecordIdx++;
        }
        return readableList.toString();
    }

    /**
     * True only when at least one non-null record exists and every non-null record is a user
     * probe; an empty list gives false, and the scan stops at the first non-probe.
     */
    public synchronized boolean hasOnlyUserProbeAuthRecord() {
        boolean hasUserProbe = false;
        boolean hasNonProbe = false;
        for (int idx = 0; idx < records.size(); idx++) {
            if (records.get(idx) != null) {
                if (records.get(idx).isThemisUserProbe()) {
                    hasUserProbe = true;
                } else {
                    hasNonProbe = true;
                    break;
                }
            }
        }
        return hasUserProbe && !hasNonProbe;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public synchronized void log() {
        int authRecordIdx = 0;
        for (AuthCredentials record : records) {
            ConnectionLog.d("SMC.AuthRecordList", "Network: " + record.getNwRecord().getSsid() +
                    "-AuthRecord (" + authRecordIdx + ") => " + record.getAuthMethod().name());
            authRecordIdx++;
        }
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public synchronized int size() {
        return records.size();
    }

    /**
     * Disables all Themis probe records.
     *
     * @param    description         description logged for each disabled record
     * @param    exceptFhis2        if true, FHIS2 records stay enabled
     */
    public synchronized void skipThemisProbeRecords(String description, boolean exceptFhis2) {
        // Records are disabled rather than removed, so indices used with get stay the same and
        // enableAllRecords can undo it.
        String logReason = description;
        for (AuthCredentials authRecord : records) {
            if (authRecord.isThemisProbe()) {
                if (exceptFhis2 && authRecord.getAuthMethod() == AccessType.FHIS2) {
                    continue;
                }

                ConnectionLog.w("SMC.AuthRecordList", "Disabling auth record for::",
                        logReason);
                authRecord.setEnabled(false);
            }
        }
    }
}
