package app.connectivity.profile;

import android.content.Context;
import android.content.res.AssetManager;

import app.certstore.CertificateManager;
import app.core.util.AmIOnUrl;
import app.connectivity.database.NetworkDatabase;
import app.preferences.ProvisionUtil;
import app.util.Logger2;

import com.pridevo.unifi.R;
import com.sollevel.auth.AuthRecordBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The installed service profile: finds its configuration files in the app's profile folders and
 * gives the parsed files and the URLs they name.
 *
 * <p>On first use, when the app ships a profile (raw resource open_mobile_profile, the profile
 * descriptor) and none is installed, the descriptor is written to the AppProfile folder as
 * Profile.xml and the files in assets/profile are copied beside it. In those files the text
 * {sdk_server} stands for the host and port of the settings sdk_server_host and sdk_server_port
 * (res/values/sdk_profile.xml). The network directories the descriptor lists
 * (Profile/Directories/Directory: id, file, AutoConnect Enabled|Disabled, ForceAutoConnect) are
 * then loaded into the NetworkDatabase and the profile's certificates are installed into the
 * cert store.
 */
public class ConfigManager extends ProfileCapabilities {

  private static final String TAG = "OM.ConfigManager";
  private static final String SERVER_PLACEHOLDER = "{sdk_server}";
  private static final String ASSET_DIR = "profile";
  private static final ConfigFileId serverConfigFile = new ConfigFileId("ServerConfig", "XML");

  /** Where configuration files are looked for; each maps to one folder of the app. */
  public enum ConfigLocation {
    AppProfile_Custom("profile/custom"),
    AppProfile("profile"),
    AppProfile_PartnerConfig("profile/partner"),
    AppBundle_PartnerConfig("bundle/partner"),
    AppBundle_OmClientConfig("bundle/omclient");

    private final String folder;

    ConfigLocation(String folder) {
      this.folder = folder;
    }
  }

  private static ConfigManager instance;
  private final Context context;
  private ProfileParser profile;
  private ServerConfigParser serverConfig;
  private ServiceUrlParser serviceUrls;
  private AccountsParser accounts;
  private ConnectionProfilerParser connectionProfiler;
  private boolean sessionAutoConnectDisabled;
  private List<DirectoryInfo> directories;
  private ClientSettingsParser clientSettings;

  private ConfigManager(Context context) {
    this.context = context.getApplicationContext();
  }

  /** One manager per application (a new application context, as in tests, gets a new one). */
  public static synchronized ConfigManager getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new ConfigManager(context);
      instance.installShippedProfile();
    }
    return instance;
  }

  public File getLocationDir(ConfigLocation location) {
    return new File(context.getFilesDir(), location.folder);
  }

  /** The first of the locations, in the order given, that holds the file; null if none does. */
  public File findConfigFile(ConfigLocation[] locations, ConfigFileId fileId) {
    for (ConfigLocation location : locations) {
      File file = new File(getLocationDir(location), fileId.getFullFilename());
      if (file.exists()) {
        return file;
      }
    }
    return null;
  }

  public synchronized AccountsParser getAccounts() {
    if (accounts == null) {
      accounts = load(new AccountsParser(), AccountsParser.accountsRoot);
    }
    return accounts;
  }

  public synchronized ConnectionProfilerParser getConnectionProfiler() {
    if (connectionProfiler == null) {
      connectionProfiler = load(new ConnectionProfilerParser(), ConnectionProfilerParser.logTag);
    }
    return connectionProfiler;
  }

  private synchronized ProfileParser getProfile() {
    if (profile == null) {
      profile = load(new ProfileParser(), ProfileParser.profileRoot);
    }
    return profile;
  }

  private synchronized ServerConfigParser getServerConfig() {
    if (serverConfig == null) {
      serverConfig = load(new ServerConfigParser(), serverConfigFile);
    }
    return serverConfig;
  }

  private synchronized ServiceUrlParser getServiceUrls() {
    if (serviceUrls == null) {
      serviceUrls = load(new ServiceUrlParser(), ServiceUrlParser.logTag);
    }
    return serviceUrls;
  }

  public String getProfileID() {
    return getProfile().getProfileId();
  }

  public String getProfileVersion() {
    return getProfile().getVersion();
  }

  public boolean isTestProfile() {
    return getProfile().isTestProfile();
  }

  public String getCompanyID() {
    return getServerConfig().getDefaultCompanyID();
  }

  public String getKronosDnsHostNameSuffix() {
    return getServerConfig().getKronosDnsServer();
  }

  public String getSqmConnectionUrl() {
    return getServiceUrls().getSqmConnectionUrl();
  }

  public String getSqmClientUrl() {
    return getServiceUrls().getSqmClientUrl();
  }

  /** The FHIS list of the profile's SQM service (FhisDatabase). */
  public String getSqmFhisUrl() {
    return getServiceUrls().getSqmFhisUrl();
  }

  /** The profile's auth format; the account argument is not needed to choose it. */
  public String getAuthFormat(String account) {
    return getAccounts().getAuthFormat();
  }

  /** Whether the auto-connect option is offered (setting sdk_show_auto_connect). */
  public boolean showAutoConnect() {
    return context.getResources().getBoolean(R.bool.sdk_show_auto_connect);
  }

  /** Auto-connect runs when the user allows it and the current session has not turned it off. */
  public boolean isAutoConnect() {
    return !sessionAutoConnectDisabled && CredentialStore.getInstance(context).isAutoconnect();
  }

  /** Turns auto-connect off (or back on) until the app restarts, e.g. when a session limit ends. */
  public void disableSessionAutoConnect(boolean disable) {
    sessionAutoConnectDisabled = disable;
  }

  /** The AppProfile folder with a trailing separator; null before the first getInstance. */
  public static synchronized String getProfilePath() {
    return instance == null ? null
        : instance.getLocationDir(ConfigLocation.AppProfile).getPath() + File.separator;
  }

  private synchronized ClientSettingsParser getClientSettings() {
    if (clientSettings == null) {
      clientSettings = load(new ClientSettingsParser(),
          new ConfigFileId("ClientConfig", "XML"));
    }
    return clientSettings;
  }

  /** The online-check URLs of the profile, each with its expected response and user agent. */
  public ArrayList<AmIOnUrl> getAmIOnList() {
    return getClientSettings().amIOnList;
  }

  /** The first online-check URL, null when the profile has none. */
  public String getAmIOnUrl() {
    ArrayList<AmIOnUrl> list = getAmIOnList();
    return list.isEmpty() ? null : list.get(0).getUrl();
  }

  public boolean isBetaCustomer() {
    return getClientSettings().flag("BetaCustomer");
  }

  public boolean getProfileUSIDEnabled() {
    return getClientSettings().flag("USIDEnabled");
  }

  public boolean isCheckCredEnabled() {
    return getClientSettings().flag("CheckCredentials");
  }

  public String getCustomerAuthPrefix() {
    return getClientSettings().value("CustomerAuthPrefix");
  }

  public String getISEELPublicKey() {
    return getClientSettings().value("ISEEL.PublicKey");
  }

  public String getISEELKeyVersion() {
    return getClientSettings().value("ISEEL.KeyVersion");
  }

  public String getISEELAlgorithm() {
    return getClientSettings().value("ISEEL.Algorithm");
  }

  public String getISEELVerificationURL() {
    return getServiceUrls().getISEELVerificationURL();
  }

  /** The activation service, on the profile's ActivationServer. */
  public String getSdkActivationServerURL() {
    return "http://" + getServerConfig().getActivationServer() + "/activation/activate";
  }

  /** The authorization check, on the profile's ProfileServer. */
  public String getAuthorizationUrl() {
    return "http://" + getServerConfig().getProfileServer() + "/authorization/check";
  }

  /** The ACA migration service, on the profile's ActivationServer. */
  public String getACAMigrationURL() {
    return "http://" + getServerConfig().getActivationServer() + "/aca/migrate";
  }

  /** The ACA credential reissue service, on the profile's ActivationServer. */
  public String getAcaReissueURL() {
    return "http://" + getServerConfig().getActivationServer() + "/aca/reissue";
  }

  /** Whether the profile's Accounts turn on Auto Credential Assignment (ACA Enabled="yes"). */
  public boolean isACAEnaledInAccounts() {
    return getAccounts().getIsAcaEnabled();
  }

  /** Reads the Accounts file again, after the account (or its settings) changed. */
  public synchronized void createAccounts() {
    accounts = null;
    getAccounts();
  }

  /** The advertising-id feed, on the profile's AidServer. */
  public String getAidFeedUrl() {
    return "http://" + getServerConfig().getAidServer() + "/aid/feed";
  }

  /** The log-ticket service, on the profile's LogServiceServer. */
  public String getLogTicketUrl() {
    return "http://" + getServerConfig().getLogServiceServer() + "/ticket";
  }

  /** The profile update query of the UpdateService (see ServiceUrlParser.getUpdateUrl). */
  public String getUpdateUrl(String id, String profileId, String profileVersion, boolean test) {
    return getServiceUrls().getUpdateUrl(id, profileId, profileVersion, test);
  }

  /**
   * Forgets the parsed files and loads the directories again, after a downloaded profile was
   * copied into the AppProfile folder; drops the network records cached from the old directories
   * and installs the profile's certificates.
   */
  public synchronized void reloadProfile() {
    profile = null;
    serverConfig = null;
    serviceUrls = null;
    accounts = null;
    connectionProfiler = null;
    directories = null;
    clientSettings = null;
    loadDirectories(getLocationDir(ConfigLocation.AppProfile));
    IpassNwListCache.getInstance(context).clearCache();
    installCerts(getLocationDir(ConfigLocation.AppProfile));
  }

  /** The directories the profile lists, read from its descriptor. */
  public synchronized List<DirectoryInfo> getDirectories() {
    if (directories == null) {
      directories = load(new DirectoryListParser(), ProfileParser.profileRoot).list;
    }
    return directories;
  }

  /** The OAA server's auth request URL: POST on the profile's OAAServer host. */
  public String getOaaAuthRequestURL() {
    return "http://" + getServerConfig().getOaaServer() + "/portal/oaa/auth";
  }

  /** The OAA server's session-stop URL. */
  public String getOaaSessionStopURL() {
    return "http://" + getServerConfig().getOaaServer() + "/portal/oaa/stop";
  }

  /** Whether the directory's networks use the unique session id in the NAI. */
  public boolean isDirUsidEnabled(String dirId) {
    DirectoryInfo dir = findDirectory(dirId);
    return dir != null && dir.isUsidEnabled();
  }

  private DirectoryInfo findDirectory(String dirId) {
    for (DirectoryInfo dir : getDirectories()) {
      if (dir.getDirectoryId().equals(dirId)) {
        return dir;
      }
    }
    return null;
  }

  /** Whether some directory forces auto-connect on. */
  public boolean hasForceAutoConnectDir() {
    for (DirectoryInfo dir : getDirectories()) {
      if (dir.getForcedAutoConnect()) {
        return true;
      }
    }
    return false;
  }

  /** Whether the network's directory sets auto-connect on or off. */
  public boolean isDirAutoConnectDefined(app.wifi.connection.WifiNetwork network) {
    DirectoryInfo dir = findDirectory(network.getDirID());
    return dir != null && dir.getDirAutoConnect() != AutoConnectSettings.AutoConnectMode.NOT_DEFINED;
  }

  public boolean isAutoConnectEnabledinDir(String dirId) {
    DirectoryInfo dir = findDirectory(dirId);
    return dir != null && dir.getDirAutoConnect() == AutoConnectSettings.AutoConnectMode.ENABLED;
  }

  /** ISEEL needs the verification service, so a profile without its URL does not support it. */
  @Override
  public boolean getProfileISEELSupported() {
    String url = getServiceUrls().getISEELVerificationURL();
    return url != null && url.length() > 0;
  }

  private <T extends BaseXmlParser> T load(T parser, ConfigFileId fileId) {
    File file = findConfigFile(new ConfigLocation[] {ConfigLocation.AppProfile}, fileId);
    if (file == null) {
      Logger2.w(TAG, "no config file ", fileId);
      return parser;
    }
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      parser.readXML(in);
    } catch (Exception e) {
      Logger2.e(TAG, "failed to read ", file, ": ", e.getMessage());
    } finally {
      close(in);
    }
    return parser;
  }

  /** Installs the profile the app ships, unless a profile is already installed. */
  private void installShippedProfile() {
    File dir = getLocationDir(ConfigLocation.AppProfile);
    File descriptor = new File(dir, ProfileParser.profileRoot.getFullFilename());
    if (descriptor.exists() || !ProvisionUtil.isNonEmptyProfilePresent(context)) {
      return;
    }
    String server = context.getString(R.string.sdk_server_host) + ":"
        + context.getResources().getInteger(R.integer.sdk_server_port);
    try {
      AssetManager assets = context.getAssets();
      String[] names = assets.list(ASSET_DIR);
      if (names != null) {
        for (String name : names) {
          copyAsset(assets, ASSET_DIR + "/" + name, new File(dir, name), server);
        }
      }
      // the descriptor last: its presence marks a complete install
      copy(context.getResources().openRawResource(R.raw.open_mobile_profile), descriptor, server);
    } catch (IOException e) {
      Logger2.e(TAG, "profile install failed: ", e.getMessage());
      return;
    }
    loadDirectories(dir);
    installCerts(dir);
  }

  /** Registers the certificates of the profile's certs folder with the cert store and installs them. */
  private void installCerts(File dir) {
    File certs = new File(dir, "certs");
    if (certs.isDirectory()) {
      CertificateManager certificates = new CertificateManager(context);
      certificates.registerCertDirForInstall(certs);
      certificates.installRegisteredCerts();
    }
  }

  private void loadDirectories(File dir) {
    // the new profile's rate map and rate selection for the directory's logins
    AuthRecordBuilder.init(dir.getPath() + File.separator);
    NetworkDatabase database = NetworkDatabase.getInstance(context);
    database.clear();
    DirectoryParser parser = new DirectoryParser(database);
    parser.setCertificatePath(new File(dir, "certs").getPath());
    for (DirectoryInfo info : getDirectories()) {
      parser.setDirectoryID(info.getDirectoryId());
      InputStream in = null;
      try {
        in = new FileInputStream(new File(dir, info.getDirFileName()));
        parser.readXML(in);
      } catch (IOException e) {
        Logger2.e(TAG, "directory ", info.getDirectoryId(), " not loaded: ", e.getMessage());
      } finally {
        close(in);
      }
    }
  }

  /**
   * Reads the client settings of ClientConfig.xml: the text of each child of ClientConfig (e.g.
   * BetaCustomer, USIDEnabled, CheckCredentials, CustomerAuthPrefix), the attributes of ISEEL
   * (PublicKey, KeyVersion, Algorithm) and the AmIOn/Url list (ExpectedResponse, UserAgent).
   */
  private static class ClientSettingsParser extends BaseXmlParser {
    private final String[] iseelPath = {"ClientConfig", "ISEEL"};
    private final String[] amIOnUrlPath = {"ClientConfig", "AmIOn", "Url"};
    private final java.util.Map<String, String> values = new java.util.HashMap<String, String>();
    final ArrayList<AmIOnUrl> amIOnList = new ArrayList<AmIOnUrl>();
    private String expectedResponse;
    private String userAgent;

    String value(String name) {
      String value = values.get(name);
      return value == null ? "" : value;
    }

    boolean flag(String name) {
      return value(name).equalsIgnoreCase("true") || value(name).equalsIgnoreCase("yes");
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        if (isCurrentPath(iseelPath)) {
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            values.put("ISEEL." + parser.getAttributeName(i), parser.getAttributeValue(i));
          }
        } else if (isCurrentPath(amIOnUrlPath)) {
          expectedResponse = parser.getAttributeValue(null, "ExpectedResponse");
          userAgent = parser.getAttributeValue(null, "UserAgent");
        }
      } else if (parser.getEventType() == XmlPullParser.END_TAG) {
        if (isCurrentPath(amIOnUrlPath)) {
          amIOnList.add(new AmIOnUrl(getText(), expectedResponse, userAgent));
        } else if (isCurrentPath(new String[] {"ClientConfig", parser.getName()})) {
          values.put(parser.getName(), getText());
        }
      }
      return true;
    }
  }

  /** Reads Profile/Directories/Directory elements of the profile descriptor. */
  private static class DirectoryListParser extends BaseXmlParser {
    private final String[] directoryPath = {"Profile", "Directories", "Directory"};
    final List<DirectoryInfo> list = new ArrayList<DirectoryInfo>();

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
      if (parser.getEventType() == XmlPullParser.START_TAG && isCurrentPath(directoryPath)) {
        String mode = parser.getAttributeValue(null, "AutoConnect");
        AutoConnectSettings.AutoConnectMode autoConnect =
            "Enabled".equalsIgnoreCase(mode) ? AutoConnectSettings.AutoConnectMode.ENABLED
                : "Disabled".equalsIgnoreCase(mode) ? AutoConnectSettings.AutoConnectMode.DISABLED
                    : AutoConnectSettings.AutoConnectMode.NOT_DEFINED;
        list.add(new DirectoryInfo(parser.getAttributeValue(null, "id"),
            parser.getAttributeValue(null, "file"), null, null, null,
            "true".equalsIgnoreCase(parser.getAttributeValue(null, "USID")),
            parser.getAttributeValue(null, "AuthFormat"),
            "true".equalsIgnoreCase(parser.getAttributeValue(null, "ForceAutoConnect")),
            autoConnect));
      }
      return true;
    }
  }

  private static void copyAsset(AssetManager assets, String path, File target, String server)
      throws IOException {
    String[] children = assets.list(path);
    if (children != null && children.length > 0) {
      for (String child : children) {
        copyAsset(assets, path + "/" + child, new File(target, child), server);
      }
    } else {
      copy(assets.open(path), target, server);
    }
  }

  private static void copy(InputStream in, File target, String server) throws IOException {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      for (int n; (n = in.read(chunk)) > 0; ) {
        buffer.write(chunk, 0, n);
      }
      String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8)
          .replace(SERVER_PLACEHOLDER, server);
      target.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(target);
      try {
        out.write(text.getBytes(StandardCharsets.UTF_8));
      } finally {
        out.close();
      }
    } finally {
      close(in);
    }
  }
}
