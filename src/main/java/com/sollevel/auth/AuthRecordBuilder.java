/*
 * Builds the ordered list of authentication credentials for a network profile list, using rate and
 * contract settings read from a client configuration profile. init creates a fresh builder, fills
 * its rate map and settings through the XML loader callbacks overridden here, then picks the rate
 * pair for the preferred rate type, and only then publishes the builder as the shared instance.
 * buildAuthRecords walks the network records in order: each run of consecutive EAP-type records is
 * expanded into prefix/suffix candidates, sorted by priority and deduplicated, while every other
 * record becomes one plain credential at its own position.
 */
package com.sollevel.auth;

import android.content.Context;

import app.connectivity.util.rate.RateSelector;
import app.core.model.AccessType;
import app.connectivity.profile.ClientConfigXmlLoader;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.NetworkRecordList;
import app.connectivity.profile.RateMapXmlLoader;
import app.connectivity.profile.WifiNetworkRecord;
import app.connectivity.profile.eap.InnerFormat;
import app.connectivity.profile.eap.InnerTunnelFormat;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to build AuthCredentials records using a client configuration profile.
 */

@SuppressWarnings({"SameReturnValue", "FieldCanBeLocal"})
public class AuthRecordBuilder implements ClientConfigXmlLoader.ClientConfigListener,
        RateMapXmlLoader.RateMapListener
{
    // Replaced by each init with a new builder, set only once that builder is fully loaded.
    private static volatile AuthRecordBuilder instance;
    // Filled by addRateMap while the rate map loads; one pair per selector.
    private Map<RateSelector, RatePair> rateMap = new HashMap<>();
    // Default Time; reset in loadAuthSettings and may be replaced by setPreferedRateSelectionType
    // during loading.
    private RateSelector preferredRateType = RateSelector.Time;
    private String contractId = "0.V0";
    // True only when the map holds a pair for the preferred type; while false, buildCandidates
    // ignores supported name lists and selectedRate is never read.
    private boolean rateMapFound;
    private RatePair selectedRate;

    // Prefix and suffix names for one rate type, matched case-insensitively against a record's
    // supported lists.
    private class RatePair {
        private String prefix;
        private String suffix;

        RatePair(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        String getPrefix() {
            return prefix;
        }

        String getSuffix() {
            return suffix;
        }
    }

    private AuthRecordBuilder() {
    }

    // Needs both the rate map and the preferred type, so it must run after both loaders; when no
    // pair exists, selectedRate stays null and rateMapFound stays false.
    private void loadSelectedRate() {
        if (rateMap.containsKey(preferredRateType)) {
            selectedRate = rateMap.get(preferredRateType);
            rateMapFound = true;
        }
    }

    /**
     * Loads auth settings from the profile.
     *
     * @param profile the profile
     */
    private void loadAuthSettings(String profile) {
        // Reset to defaults before loading
        contractId = "0.V0";
        preferredRateType = RateSelector.Time;
        // The builder is passed as the loader's listener, so values it reports arrive through the
        // setters overridden below.
        new ClientConfigXmlLoader(profile, this).load();
    }

    /**
     * Load the rate map from the profile.
     *
     * @param profile the profile
     */
    private void loadRateMap(String profile) {
        new RateMapXmlLoader(profile, this)
                .load();
    }

    /**
     * Returns the Singleton.
     *
     * @return the AuthRecordBuilder instance
     */
    public static AuthRecordBuilder getInstance() {
        // Without an earlier init, the first call loads from the profile path ConfigManager
        // reports.
        if (instance == null) {
            init(ConfigManager.getProfilePath());
        }
        return instance;
    }

    /**
     * Initializes AuthRecordBuilder using the profile passed in.
     *
     * @param profilePath the path to the profile
     */
    public static synchronized void init(String profilePath) {
        // Loading happens on a private builder, so a failure part way leaves the previous instance
        // in place.
        AuthRecordBuilder builder = new AuthRecordBuilder();
        builder.loadRateMap(profilePath);
        builder.loadAuthSettings(profilePath);
        builder.loadSelectedRate();
        instance = builder;
    }

    @Override
    public void addRateMap(RateSelector selector, String prefix, String suffix) {
        // A later pair for the same selector replaces the earlier one.
        rateMap.put(selector, new RatePair(prefix, suffix));
    }

    // Example: records [EAP A, EAP B, open C, EAP D] give A and B's expanded credentials, then
    // C's, then D's; priority order and deduplication apply only within each EAP run.
    public AuthRecordList buildAuthRecords(Context context, NetworkRecordList nwRecords) {
        List<AuthCredentials> records = new LinkedList<>();
        List<CandidateRecord> candidates = new ArrayList<>();
        String authMethod;
        for (WifiNetworkRecord nwRecord : nwRecords) {
            authMethod = nwRecord.getAuthMethod();
            if (isEapAccessType(authMethod)) {
                candidates.addAll(buildCandidates(nwRecord));
            } else {
                if (!candidates.isEmpty()) {
                    records.addAll(createRecords(context, candidates));
                    candidates.clear();
                }
                records.add(new AuthCredentials(nwRecord));
            }
        }
        if (!candidates.isEmpty()) {
            records.addAll(createRecords(context, candidates));
        }
        return new AuthRecordList(records, nwRecords.isExclusive());
    }

    public String getContractId() {
        // With the default contract this yields "&contractid=0.V0".
        return "&contractid=" + contractId;
    }

    @Override
    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    @Override
    public void setPreferedRateSelectionType(RateSelector rateType) {
        ConnectionLog.i("OM.AuthRecordBuilder", "Preferred rate type = " + rateType.name());
        preferredRateType = rateType;
    }

    // Declaration order is the order in which dedupedList emits the groups.
    private enum RecordPriority {High, Normal, Low}

    private class CandidateRecord {
        WifiNetworkRecord profile;
        RecordPriority priority = RecordPriority.Normal;
        String prefix = null;
        String suffix = null;

        CandidateRecord(WifiNetworkRecord profile) {
            this.profile = profile;
        }
    }

    // Example: preferred Time with pair prefix "t", supported prefixes [T, V], no suffixes, common
    // selector "X". Pass one matches "T" at Normal priority and removes it; pass two finds no
    // match, falls back to "V" at Low priority and removes it; the lists are empty, so two
    // candidates result.
    private List<CandidateRecord> buildCandidates(WifiNetworkRecord nwRecord) {
        List<CandidateRecord> records = new ArrayList<>();
        CandidateRecord record = new CandidateRecord(nwRecord);
        if (!rateMapFound
                || ((nwRecord.getSupportedPrefixList() == null || nwRecord.getSupportedPrefixList().length == 0)
                && (nwRecord.getSupportedSuffixList() == null || nwRecord.getSupportedSuffixList().length == 0))) {
            record.priority = RecordPriority.High;
            record.prefix = nwRecord.getPrefix();
            record.suffix = nwRecord.getSuffix();
            records.add(record);
        } else {
            ArrayList<String> allowedPrefixes = toArrayList(nwRecord.getSupportedPrefixList());
            ArrayList<String> allowedSuffixes = toArrayList(nwRecord.getSupportedSuffixList());
            while (!allowedPrefixes.isEmpty() || !allowedSuffixes.isEmpty()) {
                boolean rateTypeAllowed =
                        assignNames(record, selectedRate, allowedPrefixes, allowedSuffixes);
                records.add(record);
                // When expansion is not allowed, only the candidate just added is kept and the
                // loop ends.
                if (isSelectorAllowed(nwRecord, rateTypeAllowed)) {
                    // The assigned name came from this list, so remove finds it by its exact
                    // spelling.
                    if (record.prefix != null && allowedPrefixes.size() > 0) {
                        allowedPrefixes.remove(record.prefix);
                    }
                    if (record.suffix != null && allowedSuffixes.size() > 0) {
                        allowedSuffixes.remove(record.suffix);
                    }
                    // The previous candidate is already in the result; each pass fills a new one.
                    record = new CandidateRecord(nwRecord);
                } else {
                    break;
                }
            }
        }
        return records;
    }

    // Returns false, ending expansion, when the common selector is "*", or when a rate name
    // matched and the selector is "T" with preferred Time or "V" with preferred Volume; other
    // preferred types keep expanding.
    private boolean isSelectorAllowed(WifiNetworkRecord nRecord, boolean rateTypeAllowed) {
        String commonRateSelector = nRecord.getCommonRateSelector();
        boolean allowed = true;
        if ("*".equals(commonRateSelector)) {
            allowed = false;
        } else if (rateTypeAllowed) {
            switch (preferredRateType) {
                case Time:
                    if (commonRateSelector.equals("T")) {
                        allowed = false;
                    }
                    break;
                case Volume:
                    if (commonRateSelector.equals("V")) {
                        allowed = false;
                    }
                    break;
            }
        }
        return allowed;
    }

    // Returns the list's own spelling of the first case-insensitive match, or null when none
    // matches or item is null.
    private String findMatchingName(String item, List<String> items) {
        String itemStr = null;
        for (String test : items) {
            if (test.equalsIgnoreCase(item)) {
                itemStr = test;
                break;
            }
        }
        return itemStr;
    }

    // A match on either the rate prefix or suffix sets Normal priority and returns true; if the
    // candidate still has no names, it takes the first remaining prefix and suffix at Low priority
    // and returns false.
    private boolean assignNames(CandidateRecord record, RatePair rate,
                                ArrayList<String> prefixList, ArrayList<String> suffixList) {
        boolean rateTypeAllowed = false;
        String prefix = findMatchingName(rate.getPrefix(), prefixList);
        if (prefix != null) {
            record.prefix = prefix;
            record.priority = RecordPriority.Normal;
            rateTypeAllowed = true;
        }
        String suffix = findMatchingName(rate.getSuffix(), suffixList);
        if (suffix != null) {
            record.suffix = suffix;
            record.priority = RecordPriority.Normal;
            rateTypeAllowed = true;
        }
        if (record.prefix == null && record.suffix == null) {
            if (prefixList.size() > 0) {
                record.prefix = prefixList.get(0);
            }
            if (suffixList.size() > 0) {
                record.suffix = suffixList.get(0);
            }
            record.priority = RecordPriority.Low;
        }
        return rateTypeAllowed;
    }

    // A null array becomes an empty list, so records lacking one of the lists still loop on the
    // other.
    private <T> ArrayList<T> toArrayList(T[] array) {
        if (array == null)
            return new ArrayList<>();
        ArrayList<T> arrayList = new ArrayList<>(array.length);
        for (T item : array) {
            arrayList.add(item);
        }
        return arrayList;
    }

    // Auth format and the dir-usid flag are looked up per directory id; 802.1X records go through
    // create8021xRecord, others get the plain constructor with two false flags.
    private List<AuthCredentials> createRecords(Context context, List<CandidateRecord> candidates) {
        ConfigManager mgr = ConfigManager.getInstance(context);
        RecordGroups recordGroups = new RecordGroups();
        String directoryId;
        for (CandidateRecord canRecord : candidates) {
            WifiNetworkRecord nwRecord = canRecord.profile;
            directoryId = nwRecord.getDirectoryId();
            String authFormat = mgr.getAuthFormat(directoryId);
            boolean isDirUsidPresent = mgr.isDirUsidEnabled(directoryId);
            if (nwRecord.is8021X()) {
                AuthCredentials record = create8021xRecord(nwRecord, authFormat, canRecord, isDirUsidPresent);
                if (record != null) {
                    recordGroups.addRecord(canRecord.priority, record);
                }
            } else {
                AuthCredentials record = new AuthCredentials(nwRecord, authFormat,
                        canRecord.prefix, canRecord.suffix, isDirUsidPresent, false, false);
                recordGroups.addRecord(canRecord.priority, record);
            }
        }
        // Result order is High, then Normal, then Low, keeping input order within each priority.
        return recordGroups.dedupedList(context);
    }

    private AuthCredentials create8021xRecord(WifiNetworkRecord nwRecord, String userNameFormatStr, CandidateRecord canRecord, boolean isDirUsidPresent) {
        // Without an EAP config, the account stays empty and both tunnel formats stay null.
        String account = "";
        InnerTunnelFormat innerTunnelEapType = null;
        InnerFormat eapOuterFormat = null;

        ConnectionLog.i("OM.AuthRecordBuilder", "create8021xRecord");

        WifiNetworkRecord.EapConfig eapConfig = nwRecord.getEapConfig();

        if (eapConfig != null) {
            innerTunnelEapType = eapConfig.getInnerTunnelFormat();
            eapOuterFormat = eapConfig.getOuterTunnelFormat();
            account = eapConfig.getAccount();
        }

        return new AuthCredentials(nwRecord, userNameFormatStr, account, innerTunnelEapType, eapOuterFormat,
                canRecord.prefix, canRecord.suffix, isDirUsidPresent);
    }

    // Groups credentials by candidate priority, each group in insertion order.
    private class RecordGroups {
        Map<RecordPriority, ArrayList<AuthCredentials>> recordsByPriority = new HashMap<>();

        void addRecord(RecordPriority priority, AuthCredentials record) {
            ArrayList<AuthCredentials> records = recordsByPriority.get(priority);
            if (records == null) {
                records = new ArrayList<>();
                recordsByPriority.put(priority, records);
            }
            records.add(record);
        }

        /**
         * The key is toString(context); the first record with a key wins, so a High record hides a
         * later identical Normal or Low one.
         */
        List<AuthCredentials> dedupedList(Context context) {
            ArrayList<AuthCredentials> nonDupedList = new ArrayList<>();
            Set<String> duplicateTest = new HashSet<>();
            for (RecordPriority priority : RecordPriority.values()) {
                ArrayList<AuthCredentials> list = recordsByPriority.get(priority);
                if (list != null) {
                    for (AuthCredentials record : list) {
                        String str = record.toString(context);
                        if (!duplicateTest.contains(str)) {
                            nonDupedList.add(record);
                            duplicateTest.add(str);
                        }
                    }
                }
            }
            return nonDupedList;
        }
    }

    // Only the listed access types go through candidate expansion; every other type is built as a
    // single plain credential.
    private boolean isEapAccessType(final String authMethod) {
        AccessType type = AccessTypeUtil.getAccessType(authMethod);
        boolean isEapCred = false;
        switch (type) {
            case X8021:
            case PRP1:
            case FLT2:
            case FLT1:
            case GIS:
            case CG:
            case DS:
            case GC:
            case FHIS:
            case FHIS2:
                isEapCred = true;
                break;
            default:
        }
        return isEapCred;
    }
}
