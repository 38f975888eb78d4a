/*
 * Loads ClientConfig.xml from one profile folder and hands its contract id and preferred rate type
 * to a listener as each element closes. load parses the file through BaseXmlParser, which calls
 * processXml for every tag. Read errors are logged rather than thrown, and the stream is closed
 * either way.
 */
package app.connectivity.profile;

import app.connectivity.util.rate.RateSelector;
import app.util.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the auth settings of the profile's ClientConfig.xml: ClientConfig/ContractId and
 * ClientConfig/RateSelection ("T" time, "V" volume). A missing file leaves the listener uncalled.
 */
public class ClientConfigXmlLoader extends BaseXmlParser {

  public interface ClientConfigListener {
    void setContractId(String contractId);

    void setPreferedRateSelectionType(RateSelector rateType);
  }

  static final String FILE_NAME = "ClientConfig.xml";
  private final String[] contractIdPath = {"ClientConfig", "ContractId"};
  private final String[] rateSelectionPath = {"ClientConfig", "RateSelection"};
  private final String profileDir;
  private final ClientConfigListener listener;

  /** profileDir ends with a separator, as ConfigManager.getProfilePath gives it. */
  public ClientConfigXmlLoader(String profileDir, ClientConfigListener listener) {
    this.profileDir = profileDir;
    this.listener = listener;
  }

  public void load() {
    File file = new File(profileDir + FILE_NAME);
    if (!file.exists()) {
      return;
    }
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      readXML(in);
    } catch (Exception e) {
      Logger2.w("OM.ClientConfigXml", FILE_NAME, " not read: ", e.getMessage());
    } finally {
      ProfileCapabilities.close(in);
    }
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    // Only end tags are handled, because getText holds the element's whole text at its end tag but
    // is still empty at its start tag.
    if (parser.getEventType() == XmlPullParser.END_TAG) {
      if (isCurrentPath(contractIdPath)) {
        listener.setContractId(getText());
      } else if (isCurrentPath(rateSelectionPath)) {
        // The match is case-sensitive, so "t", "v" or empty text set no rate type.
        if (getText().equals("T")) {
          listener.setPreferedRateSelectionType(RateSelector.Time);
        } else if (getText().equals("V")) {
          listener.setPreferedRateSelectionType(RateSelector.Volume);
        }
      }
    }
    // Always true, so the whole file is read; a repeated element calls the listener again with its
    // later value.
    return true;
  }
}
