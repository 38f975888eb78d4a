/*
 * Loads a network directory XML document into a NetworkDatabase, one pull-parser event at a time.
 * processXml resets state and reads attributes on opening tags, and passes closing tags to
 * handleEndTag. Each closing AuthProcedure is stored as an EapConfig in authProfilesByName under
 * its Name attribute. Each closing WifiEntryPoint looks up that map by its AuthenticationMethod
 * text and inserts one database row tagged with readCount. An entry whose procedure has not yet
 * closed finds nothing in the map, so procedures must come first in the document.
 * setCertificatePath and setDirectoryID should be called before readXML, because CA files are
 * resolved against the certificate path and every row carries the directory id.
 */
package app.connectivity.profile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.certstore.CertKey;
import app.certstore.CertificateManager;
import app.connectivity.database.NetworkDatabase;
import app.connectivity.profile.eap.CertificateUtil;
import app.connectivity.profile.eap.CredentialType;
import app.connectivity.profile.eap.InnerFormat;
import app.connectivity.profile.eap.InnerTunnelFormat;
import app.util.Logger2;
import app.util.StringUtils;

public class DirectoryParser extends BaseXmlParser {

  /**
   * Log tag used for all Logger2 calls in this class.
   */
  private static final String CAT = "OM.DirectoryParser";

  /**
   * These fields collect one AuthProcedure. They are cleared when it opens and again after it
   * closes, and the WifiEntryPoint close also overwrites them from the matching EapConfig.
   */
  private String authProcedureName;
  private String protocol;
  private InnerTunnelFormat innerTunnelFormat;
  private InnerFormat outerTunnelFormat;
  private String validateCertificate;
  private String caFileName;
  private String account;
  // Xml path patterns we're interested in
  private final String[] wifiEntryPath = {"NetworkDirectory", "WifiEntryPoint"};
  private final String[] broadcastPath = {"NetworkDirectory", "WifiEntryPoint", "Broadcast"};
  private final String[] securityPath = {"NetworkDirectory", "WifiEntryPoint", "Security"};
  private final String[] authMethodPath = {
      "NetworkDirectory", "WifiEntryPoint", "AuthenticationMethod"};
  private final String[] prefixPath = {"NetworkDirectory", "WifiEntryPoint", "Prefix"};
  private final String[] suffixPath = {"NetworkDirectory", "WifiEntryPoint", "Suffix"};
  private final String[] keyValuePath = {"NetworkDirectory", "WifiEntryPoint", "KeyValue"};
  private final String[] inprPath = {"NetworkDirectory", "WifiEntryPoint", "INPR"};
  private final String[] useGatewayUrlPath = {
      "NetworkDirectory", "WifiEntryPoint", "PostConnectURL", "UseGatewayReturnedURL"};
  private final String[] localContentUrlPath = {
      "NetworkDirectory", "WifiEntryPoint", "PostConnectURL", "LocalContentURL"};
  private final String[] ssidMatchPath = {
      "NetworkDirectory", "WifiEntryPoint", "SSIDMatchRegExp"};
  private final String[] wildCardPath = {"NetworkDirectory", "WifiEntryPoint", "SSIDMatchRegExp",
      "WildCardPattern"};

  private final String[] authProcedurePath = {
      "NetworkDirectory", "AuthProcedureList", "AuthProcedure"};
  /**
   * The null slot stands where the protocol element's own name goes; when that element closes, its
   * name is stored as protocol.
   */
  private final String[] protocolPath = {
      "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null};
  private final String[] credentialSourcePath = {
      "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode",
      "User", "CredentialSource", "Account"};
  private final String[] definedCredentialFormatPath = {
      "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode",
      "User", "OuterTunnel", "DefinedCredentialSource", "Format"};
  private final String[] userSpecifiedPath = {
      "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode",
      "User", "OuterTunnel", "UserSpecified"};
  private final String[] innerTunnelFormatPath = {
      "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode",
      "User", "InnerTunnel", "DefinedCredentialSource", "Format"};
  private final String[] serverCertificatePath = {
      "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null,
      "ServerCertificate"};
  private final String[] trustedCaPath = {
      "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null,
      "ServerCertificate", "TrustedCAList", "CA"};
  private final String[] serverNamePath = {
      "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null,
      "ServerCertificate", "ServerNameList", "Name"};

  private final String[] supportedPrefixPath = {
      "NetworkDirectory", "WifiEntryPoint", "SupportedPrefixList", "SupportedPrefix"};
  private final String[] supportedSuffixPath = {
      "NetworkDirectory", "WifiEntryPoint", "SupportedSuffixList", "SupportedSuffix"};
  private final String[] commonRatePath = {
      "NetworkDirectory", "WifiEntryPoint", "CommonRateSelector"};
  private final String[] isEelEnabledPath = {"NetworkDirectory", "WifiEntryPoint", "ISEELEnabled"};

  // Values we get from the xml file
  private String ssid = null;
  private String suffix = null;
  private String prefix = null;
  private String keyValue = null;
  private String security = null;
  private String authenticationMethod = null;

  private String postConnectUrl = null;
  private String localContentUrl = null;
  /**
   * Kept as a string; it is reset to "true" at each WifiEntryPoint and replaced only if a
   * Broadcast element closes.
   */
  private String broadcast = "true";
  private String trustedCaList = null;
  private String inpr = null;
  private boolean ssidMatchEnabled = false;
  /**
   * readCount goes up once per readXML call and is passed to every insert to mark the load pass;
   * recordCount counts the inserts in the current pass.
   */
  private int readCount = 0;
  private int recordCount = 0;

  private String directoryId = null;
  private String certificatePath = null;

  /**
   * readXML never clears this map, so procedures from earlier loads stay available, and a repeated
   * Name replaces the earlier config.
   */
  private HashMap<String, WifiNetworkRecord.EapConfig> authProfilesByName =
      new HashMap<String, WifiNetworkRecord.EapConfig>();
  /**
   * Built as ",A,B" by prepending a comma to each value; the leading commas are stripped when the
   * entry closes.
   */
  private String supportedPrefixes = "";
  private String supportedSuffixes = "";
  private String commonRateSelector = null;
  private String isEelEnabled = null;
  private List<String> ssidMatchPatterns = null;
  private String serverNames = null;
  /**
   * Joins several trusted CA names or server names into one string, for example "a|b".
   */
  private char separator = '|';
  private NetworkDatabase database;

  public DirectoryParser(NetworkDatabase db) {
    database = db;
  }

  /**
   * Given an element of importance, retrieve the value of the this field and save it in an iVar for
   * later database insert.
   *
   * @param parser
   * @throws IOException
   */
  private void handleEndTag(XmlPullParser parser) throws IOException {
    // A closing tag with no name is ignored.
    String element = parser.getName();
    if (element == null) {
      return;
    }

    if (isCurrentPath(authProcedurePath)) {

      // save the validate certificate flag
      boolean validateTemp = (validateCertificate != null
          && validateCertificate.equalsIgnoreCase("true")) ? true : false;

      // create a new EapConfig 
      WifiNetworkRecord.EapConfig eapConfig = new WifiNetworkRecord.EapConfig(account, protocol,
          authProcedureName, innerTunnelFormat, outerTunnelFormat, serverNames, trustedCaList,
          caFileName, validateTemp);

      // Validation requested by the document is kept only when CertificateUtil.isCertExist reports
      // the trusted CAs present; otherwise the config records it as off.
      if (validateTemp == true) {
        if (CertificateUtil.isCertExist(eapConfig.getTrustedCAList())) {
          eapConfig.setValidateServerCertificate(true);
        } else {
          // change validate certificate flag false, because we don't have certificate on device.
          eapConfig.setValidateServerCertificate(false);
        }
      }

      // A procedure without a Name attribute is stored under the null key, which HashMap allows.
      authProfilesByName.put(authProcedureName, eapConfig);

      // reset all instance variable for next AuthProcedure
      protocol = null;
      innerTunnelFormat = null;
      outerTunnelFormat = null;
      caFileName = null;
      serverNames = null;
      trustedCaList = null;
      validateCertificate = null;
      account = null;
    } else if (isCurrentPath(definedCredentialFormatPath)) {
      // DefinedCredentialSource and UserSpecified both set the outer format, so if both appear,
      // the one that closes last wins.
      outerTunnelFormat =
          new InnerFormat(CredentialType.DEFINED_SOURCE, getText());
    } else if (isCurrentPath(userSpecifiedPath)) {
      outerTunnelFormat =
          new InnerFormat(CredentialType.USER_SPECIFIED, getText());
    } else if (isCurrentPath(innerTunnelFormatPath)) {
      innerTunnelFormat = new InnerTunnelFormat(getText());
    } else if (isCurrentPath(trustedCaPath)) {
      String caPathToBeUsed = getText();
      // The CA name is resolved under certificatePath; if setCertificatePath was never called, the
      // concatenation produces a path beginning with "null/".
      File caFile = new File(certificatePath + "/" + caPathToBeUsed);

      // A CA found on disk becomes caFileName, the last such one winning, while missing ones are
      // joined into trustedCaList; with a.pem present and b, c absent the result is caFileName
      // "a.pem" and trustedCaList "b|c".
      if (caFile.exists()) {
        // CA file exist.
        caFileName = caPathToBeUsed;
      } else {
        if (trustedCaList == null) {
          trustedCaList = caPathToBeUsed;
        } else {
          trustedCaList = new StringBuffer(trustedCaList).append(separator)
              .append(caPathToBeUsed).toString();
        }
      }

    } else if (isCurrentPath(credentialSourcePath)) {
      account = getText();
    } else if (isCurrentPath(protocolPath)) {
      // Stores the protocol element's own tag name, not its text.
      protocol = element;
    } else if (isCurrentPath(prefixPath)) {
      prefix = getText();
    } else if (isCurrentPath(suffixPath)) {
      suffix = getText();
    } else if (isCurrentPath(keyValuePath)) {
      keyValue = getText();
    } else if (isCurrentPath(securityPath)) {
      security = getText();
    } else if (isCurrentPath(authMethodPath)) {
      authenticationMethod = getText();
    } else if (isCurrentPath(localContentUrlPath)) {
      localContentUrl = getText();
    } else if (isCurrentPath(useGatewayUrlPath)) {
      postConnectUrl = getText();
    } else if (isCurrentPath(inprPath)) {
      inpr = getText();
    } else if (isCurrentPath(supportedPrefixPath)) {
      // For SupportedPrefix values "MR" then "XY" this builds ",MR,XY", which becomes "MR,XY" at
      // the end of the entry.
      supportedPrefixes = supportedPrefixes + "," + getText();
    } else if (isCurrentPath(supportedSuffixPath)) {
      supportedSuffixes = supportedSuffixes + "," + getText();
    } else if (isCurrentPath(commonRatePath)) {
      commonRateSelector = getText();
    } else if (isCurrentPath(wildCardPath)) {
      String pattern = getText();
      // Null or empty patterns are skipped and others trimmed. The list exists only after an
      // SSIDMatchRegExp opening tag has created it for this entry.
      if (StringUtils.isNullOrEmpty(pattern) == false) {
        ssidMatchPatterns.add(pattern.trim());
      }
    } else if (isCurrentPath(isEelEnabledPath)) {
      isEelEnabled = getText();
      isEelEnabled = isEelEnabled.trim();
    } else if (isCurrentPath(serverNamePath)) {
      // add server name to concatenated list
      String serverName = getText();
      // The first server name is stored as is and later ones are appended after the separator,
      // giving "a|b" for names a and b.
      if (serverNames == null) {
        serverNames = serverName;
      } else {
        serverNames = new StringBuffer(serverNames).append(separator).append(serverName)
            .toString();
      }
    } else if (isCurrentPath(broadcastPath)) {
      broadcast = getText();
    } else if (isCurrentPath(wifiEntryPath)) {
      // Record complete, do insert here
      String validateServerCertificate = "true";
      // Stays null, along with the validate flag, when no procedure matches the entry's
      // AuthenticationMethod.
      String eapAccount;
      String credentialType = null;
      String outerTunnel = null;
      String innerTunnel = null;

      // The lookup key is the AuthenticationMethod text read for this entry; a null method also
      // looks up the null key.
      WifiNetworkRecord.EapConfig eapConfig = authProfilesByName.get(authenticationMethod);
      String trustedCaFilename = "";
      if (eapConfig == null) {
        validateServerCertificate = null;
        eapAccount = null;
      } else {
        // The entry's protocol, tunnel formats, CA list and server names are replaced by the
        // procedure's values, which discards anything collected for them since the last reset.
        authenticationMethod = eapConfig.getAuthenticationMethod();
        protocol = eapConfig.getProtocol();
        innerTunnelFormat = eapConfig.getInnerTunnelFormat();
        outerTunnelFormat = eapConfig.getOuterTunnelFormat();
        trustedCaList = eapConfig.getConcatenatedTrustedCAs();
        serverNames = eapConfig.getConcatenatedServerNames();
        if (!eapConfig.getIsValidateServerCertificate()) {
          validateServerCertificate = "false";
        }

        eapAccount = eapConfig.getAccount();

        // A CA key is looked up only when validation survived the certificate check and the
        // procedure named a CA file that exists on disk.
        if (eapConfig.getIsValidateServerCertificate()) {
          String caFile = eapConfig.getCaFileName();
          if (!StringUtils.isNullOrEmpty(caFile)) {
            // a failed key lookup is logged and the record is stored without the CA
            boolean lookupFailed = false;
            CertKey ck;
            try {
              // If getKey returns null without throwing, the IOException raised below ends the
              // load: readXML logs and rethrows it, and this entry is never inserted.
              ck = CertificateManager.getKey(new File(certificatePath + "/" + caFile));
            } catch (IOException e) {
              Logger2.i(CAT, new Object[]{"IOException found: " + e.getMessage()});
              ck = null;
              lookupFailed = true;
            }
            if (!lookupFailed) {
              if (ck == null) {
                String errorMessage = "certificate " + caFile + " not found";
                throw new IOException(errorMessage);
              }
              // The key's canonical string is what the row stores as the trusted CA file name; it
              // stays empty when there is no CA file or the lookup threw.
              trustedCaFilename = ck.toCanonicalString();
            }
          }
        }
      }

      // check and strip off leading commas from supported prefix
      // supported suffix strings. eg it now ",MR" and we want "MR". 
      supportedPrefixes = stripLeading(supportedPrefixes, ',');
      supportedSuffixes = stripLeading(supportedSuffixes, ',');

      // A procedure without tunnel formats leaves innerTunnel, outerTunnel and credentialType null
      // in the row.
      if (innerTunnelFormat != null) {
        innerTunnel = innerTunnelFormat.getValue();
      }
      if (outerTunnelFormat != null) {
        outerTunnel = outerTunnelFormat.getValue();
        credentialType = outerTunnelFormat.getCredentialType().toString();
      }
      database.insert(readCount, ssid, prefix, suffix, authenticationMethod, security, keyValue,
          directoryId, protocol, innerTunnel, outerTunnel, credentialType, trustedCaFilename,
          validateServerCertificate, postConnectUrl,
          localContentUrl, inpr, supportedPrefixes, supportedSuffixes, commonRateSelector,
          isEelEnabled, ssidMatchEnabled, ssidMatchPatterns, broadcast, serverNames, trustedCaList,
          eapAccount);
      // Counts only entries that reached the insert, for the log line in readXML.
      recordCount++;
    }
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    int eventType = parser.getEventType();
    switch (eventType) {
      case XmlPullParser.START_TAG:
        String tag = parser.getName();
        // WifiEntryPoint is matched by tag name alone, at any depth. Every per-entry field is
        // reset here so nothing carries over from the previous entry; commonRateSelector starts at
        // "*" rather than null.
        if (tag.equals("WifiEntryPoint")) {
          prefix = null;
          suffix = null;
          keyValue = null;
          security = null;
          authenticationMethod = null;
          protocol = null;
          innerTunnelFormat = null;
          outerTunnelFormat = null;
          trustedCaList = null;
          serverNames = null;

          caFileName = null;
          validateCertificate = null;

          postConnectUrl = null;
          localContentUrl = null;
          inpr = null;
          supportedPrefixes = "";
          supportedSuffixes = "";
          commonRateSelector = "*";

          isEelEnabled = null;
          ssidMatchEnabled = false;
          ssidMatchPatterns = null;
          broadcast = "true";
          account = null;

          int attCount = parser.getAttributeCount();
          // getAttributeCount returns -1 only outside a START_TAG, so this test always passes
          // here; ssid is null when the attribute is missing.
          if (attCount >= 0) {
            String attrName = parser.getAttributeValue(null, "ssid");
            ssid = attrName;
          }
        } else if (isCurrentPath(authProcedurePath)) {
          // Clearing these fields also removes the values that the previous WifiEntryPoint close
          // copied in from its EapConfig.
          authProcedureName = parser.getAttributeValue(null, "Name");
          protocol = null;
          innerTunnelFormat = null;
          outerTunnelFormat = null;
          caFileName = null;
          serverNames = null;
          trustedCaList = null;
          validateCertificate = null;
          account = null;
        } else if (isCurrentPath(serverCertificatePath)) {
          // Read when the ServerCertificate opens and consumed when the AuthProcedure closes.
          validateCertificate = parser.getAttributeValue(null, "ValidateCertificate");
        } else if (isCurrentPath(ssidMatchPath)) {
          // Each SSIDMatchRegExp starts a fresh pattern list, so WildCardPattern values from an
          // earlier entry are not mixed in.
          ssidMatchEnabled = true;
          ssidMatchPatterns = new ArrayList<String>();
        }

        break;

      case XmlPullParser.END_TAG:

        handleEndTag(parser);
        break;
    }
    return true;
  }

  /**
   * Tell the Directory Parser to process the XML contained in the provided InputStream. We also
   * take some time to clean up our Directory Parser in here.
   *
   * @param inputSource The source of the directory XML
   */
  @Override
  public void readXML(InputStream inputSource) throws IOException {

    // Prepare for XML file reload/update
    readCount++;
    // recordCount restarts for each load while readCount has just been advanced, so the log line
    // reports only this pass.
    recordCount = 0;

    // An IOException is logged and rethrown. Any other exception, such as XmlPullParserException,
    // is only logged and the method returns normally. Rows inserted before the failure are not
    // undone here.
    try {
      // Proceed with the directory
      super.readXML(inputSource);
    } catch (IOException e) {
      Logger2.e(CAT, e.getMessage());
      // Re-throw to the caller
      throw e;
    } catch (Exception e) {
      Logger2.e(CAT, e.getMessage());
    }

    Logger2.i(CAT, new Object[]{String.format("loaded %d records", recordCount)});
  }

  /**
   * Must be set before readXML, since trusted CA files and CA keys are resolved against this
   * directory.
   */
  public void setCertificatePath(String certificatePath) {
    this.certificatePath = certificatePath;
  }

  public void setDirectoryID(String dirId) {
    directoryId = dirId;
  }

  /**
   * Removes every leading stripChar: ",,MR" gives "MR", and a string made only of stripChar, or an
   * empty one, gives "".
   */
  private String stripLeading(String commaDelimited, char stripChar) {
    StringBuilder builder = new StringBuilder(commaDelimited);
    int start;
    // The empty loop body is intentional; the loop only advances start past the leading
    // characters.
    for (start = 0; start < builder.length() && builder.charAt(start) == stripChar; start++) {
    }
    return builder.substring(start, builder.length());
  }
}
