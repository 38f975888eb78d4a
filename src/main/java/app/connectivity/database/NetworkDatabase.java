/*
 * Stores the directory's entry points as rows of a single SQLite table and turns matching rows
 * back into WifiNetworkRecords. Callers clear the table, insert each entry with values that follow
 * the COLUMNS order, and later read them back with select or getNonBroadcastNetworks. An entry's
 * SSID wildcard patterns are kept as one newline-joined text column and turned into regular
 * expressions only when rows are read. One helper is shared per application Context.
 */
package app.connectivity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.connectivity.profile.NetworkRecordList;
import app.connectivity.profile.WifiNetworkRecord;
import app.connectivity.profile.eap.CredentialType;
import app.connectivity.profile.eap.InnerFormat;
import app.connectivity.profile.eap.InnerTunnelFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The profile's network directory in SQLite: one row per WifiEntryPoint, written by the
 * DirectoryParser and read back as WifiNetworkRecords by SSID and directory security mode.
 */
public class NetworkDatabase extends SQLiteOpenHelper {

  /**
   * COLUMNS sets both the table layout that onCreate builds and the position of each value in
   * insert's array. read_count is the only integer column and every other column is text. A new
   * column must therefore appear here and at the same index in insert's values.
   */
  private static final String TABLE = "networks";
  private static final String[] COLUMNS = {"read_count", "ssid", "prefix", "suffix", "auth_method",
      "security", "key_value", "directory_id", "protocol", "inner_tunnel", "outer_tunnel",
      "credential_type", "trusted_ca_filename", "validate_server_cert", "post_connect_url",
      "local_content_url", "inpr", "supported_prefixes", "supported_suffixes",
      "common_rate_selector", "iseel_enabled", "ssid_match_enabled", "ssid_match_patterns",
      "broadcast", "server_names", "trusted_ca_list", "eap_account"};
  /**
   * Joins an entry's patterns into one column value, so a single pattern must not itself contain a
   * newline or it would be split in two when read.
   */
  private static final String PATTERN_SEPARATOR = "\n";

  /**
   * Replaced whenever getInstance receives a Context whose application context is a different
   * object from the stored one.
   */
  private static NetworkDatabase instance;
  private final Context context;

  private NetworkDatabase(Context context) {
    super(context, "network_directory.db", null, 1);
    this.context = context;
  }

  public static synchronized NetworkDatabase getInstance(Context context) {
    // The check compares object identity with the application context, so callers passing an
    // Activity still reuse the instance made for its application.
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new NetworkDatabase(context.getApplicationContext());
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Builds "create table networks (id integer primary key, read_count integer, ssid text, ...)".
    // The id column gives each row the position that select orders by.
    StringBuilder sql = new StringBuilder("create table " + TABLE + " (id integer primary key");
    for (String column : COLUMNS) {
      sql.append(", ").append(column).append(column.equals("read_count") ? " integer" : " text");
    }
    db.execSQL(sql.append(")").toString());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /** Removes every row, before a directory is loaded again. */
  public void clear() {
    // A null where clause deletes all rows.
    getWritableDatabase().delete(TABLE, null, null);
  }

  public void insert(int readCount, String ssid, String prefix, String suffix, String authMethod,
      String security, String keyValue, String directoryId, String protocol, String innerTunnel,
      String outerTunnel, String credentialType, String trustedCaFilename,
      String validateServerCertificate, String postConnectUrl, String localContentUrl,
      String inpr, String supportedPrefixes, String supportedSuffixes, String commonRateSelector,
      String isEelEnabled, boolean ssidMatchEnabled, List<String> ssidMatchPatterns,
      String broadcast, String serverNames, String trustedCaList, String eapAccount) {
    // A null list stays null, so the column reads back as null and matchesPattern returns false.
    // The list ["Cafe*", "Hotel?"] is stored as those two patterns joined by a newline.
    String patterns = ssidMatchPatterns == null ? null : join(ssidMatchPatterns);
    // Must follow COLUMNS exactly, because the loop below pairs values[i] with COLUMNS[i]. The
    // match flag is stored as the text "1" or "0", which is the value select filters on.
    Object[] values = {readCount, ssid, prefix, suffix, authMethod, security, keyValue,
        directoryId, protocol, innerTunnel, outerTunnel, credentialType, trustedCaFilename,
        validateServerCertificate, postConnectUrl, localContentUrl, inpr, supportedPrefixes,
        supportedSuffixes, commonRateSelector, isEelEnabled, ssidMatchEnabled ? "1" : "0",
        patterns, broadcast, serverNames, trustedCaList, eapAccount};
    ContentValues row = new ContentValues();
    for (int i = 0; i < COLUMNS.length; i++) {
      // Only readCount is an Integer. Every other value is a String or null, and putting a null
      // String stores SQL NULL.
      if (values[i] instanceof Integer) {
        row.put(COLUMNS[i], (Integer) values[i]);
      } else {
        row.put(COLUMNS[i], (String) values[i]);
      }
    }
    getWritableDatabase().insert(TABLE, null, row);
  }

  /**
   * The directory records for the SSID with the given directory security mode: entries naming
   * the SSID, and entries whose SSID wildcard patterns ('*' any text, '?' one character) match it.
   * Records come in directory order.
   */
  public NetworkRecordList select(String ssid, String securityMode) {
    NetworkRecordList list = new NetworkRecordList();
    // SQL keeps only rows with the right security that either name the SSID exactly or have
    // pattern matching turned on. The wildcard test runs in Java below, because these patterns are
    // not SQL LIKE patterns.
    Cursor cursor = getReadableDatabase().query(TABLE, null,
        "security = ? and (ssid = ? or ssid_match_enabled = '1')",
        new String[] {securityMode, ssid}, null, null, "id");
    try {
      while (cursor.moveToNext()) {
        // An exact name is checked first. A pattern row with no matching pattern is dropped. For
        // example, SSID "Cafe12" matches "Cafe*" but not "Cafe?".
        if (ssid.equals(text(cursor, "ssid")) || matchesPattern(ssid, text(cursor, "ssid_match_patterns"))) {
          // The record is built with the searched SSID rather than the row's ssid column, so a row
          // found by pattern reports the network that was actually seen.
          list.add(toRecord(cursor, ssid));
        }
      }
    } finally {
      // Closed in finally, so the cursor is released even if building a record throws.
      cursor.close();
    }
    return list;
  }

  /** A directory network that does not broadcast its SSID. */
  public static class NetworkEntry {
    private final String ssid;
    private final String security;

    NetworkEntry(String ssid, String security) {
      this.ssid = ssid;
      this.security = security;
    }

    public String getSSID() {
      return ssid;
    }

    /** The directory security mode. */
    public String getSecurity() {
      return security;
    }
  }

  /** The named networks whose Broadcast is set to anything but true (hidden SSIDs). */
  public List<NetworkEntry> getNonBroadcastNetworks() {
    List<NetworkEntry> list = new ArrayList<NetworkEntry>();
    // distinct=true collapses duplicate ssid/security pairs. A null or empty broadcast counts as
    // broadcasting, and the comparison ignores case, so "TRUE" is also treated as broadcasting.
    Cursor cursor = getReadableDatabase().query(true, TABLE, new String[] {"ssid", "security"},
        "ssid is not null and broadcast is not null and broadcast != '' and lower(broadcast) != 'true'",
        null, null, null, null, null);
    try {
      while (cursor.moveToNext()) {
        // Index 0 is ssid and index 1 is security, following the projection in the query.
        list.add(new NetworkEntry(cursor.getString(0), cursor.getString(1)));
      }
    } finally {
      cursor.close();
    }
    return list;
  }

  private WifiNetworkRecord toRecord(Cursor c, String ssid) {
    // The row id becomes the record's id, which carries the directory position. The auth method
    // and protocol columns are also read again for the EAP config below.
    WifiNetworkRecord record = new WifiNetworkRecord(ssid, text(c, "prefix"), text(c, "suffix"),
        text(c, "auth_method"), null, text(c, "security"), text(c, "key_value"),
        WifiNetworkRecord.RecordSource.DIRECTORY, c.getInt(c.getColumnIndexOrThrow("id")),
        text(c, "directory_id"), text(c, "protocol"), null);
    record.setBroadcast(text(c, "broadcast"));
    record.setCommonRateSelector(text(c, "common_rate_selector"));
    record.setLocalContentURL(text(c, "local_content_url"));
    String useGatewayUrl = text(c, "post_connect_url");
    // A null post_connect_url becomes an empty string, so the record's flag is never null.
    record.setGatewayReturnedURLFlag(useGatewayUrl == null ? "" : useGatewayUrl);
    record.setSupportedPrefixList(text(c, "supported_prefixes"));
    record.setSupportedSuffixList(text(c, "supported_suffixes"));
    String iseel = text(c, "iseel_enabled");
    // The ISEEL setting is applied only when the column holds a value.
    if (iseel != null) {
      record.setISEELEnabled(ConfigManager.getInstance(context), iseel);
    }
    record.setPasswordMode(CredentialStore.getInstance(context));
    // validate_server_cert is null when no AuthProcedure matched the entry: no EAP settings then
    String validate = text(c, "validate_server_cert");
    if (validate != null) {
      String inner = text(c, "inner_tunnel");
      String outer = text(c, "outer_tunnel");
      String credentialType = text(c, "credential_type");
      // Each tunnel format is built only when its column is present. A present outer tunnel needs
      // credential_type to be an exact CredentialType constant name, since valueOf throws on any
      // other text or on null. Only "true", in any case, turns server certificate validation on.
      record.setEapConfig(new WifiNetworkRecord.EapConfig(text(c, "eap_account"),
          text(c, "protocol"), text(c, "auth_method"),
          inner == null ? null : new InnerTunnelFormat(inner),
          outer == null ? null : new InnerFormat(CredentialType.valueOf(credentialType), outer),
          text(c, "server_names"), text(c, "trusted_ca_list"), text(c, "trusted_ca_filename"),
          validate.equalsIgnoreCase("true")));
    }
    return record;
  }

  private static boolean matchesPattern(String ssid, String patterns) {
    if (patterns == null) {
      return false;
    }
    // Each newline-separated pattern is tried in turn, and the first one that matches ends the
    // search.
    for (String pattern : patterns.split(PATTERN_SEPARATOR)) {
      StringBuilder regex = new StringBuilder();
      for (char ch : pattern.toCharArray()) {
        if (ch == '*') {
          regex.append(".*");
        } else if (ch == '?') {
          regex.append('.');
        } else {
          // Every other character is quoted, so regex metacharacters in an SSID pattern, such as
          // "." or "(", are matched literally.
          regex.append(Pattern.quote(String.valueOf(ch)));
        }
      }
      // An empty pattern, left by two separators in a row, is skipped. String.matches needs the
      // whole SSID to match, so "Cafe?" matches "Cafe1" but not "Cafe12".
      if (!pattern.isEmpty() && ssid.matches(regex.toString())) {
        return true;
      }
    }
    return false;
  }

  private static String text(Cursor c, String column) {
    // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name, and a NULL
    // value reads back as null.
    return c.getString(c.getColumnIndexOrThrow(column));
  }

  private static String join(List<String> parts) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      if (sb.length() > 0) {
        sb.append(PATTERN_SEPARATOR);
      }
      sb.append(part);
    }
    return sb.toString();
  }
}
