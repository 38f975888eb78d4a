/*
 * Builds the list of excluded manufacturers in document order from start tags: each Manufacturer
 * element appends a new entry and becomes current, and each Model element below it is added to
 * that current entry. End tags and text are ignored, so getManufacturers reflects everything read
 * so far.
 */
package app.connectivity.profile;

import app.connectivity.util.Conversions;
import app.policy.ProbePolicy.ExcludedManufacturer;
import app.policy.ProbePolicy.ExcludedManufacturer.ExcludedModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads CMPolicy/ProbePolicy/Manufacturer elements (name, excludeAll="true") and their Model
 * children (name, minSdkVersion, maxSdkVersion): the devices that must not probe networks.
 */
public class ProbePolicyParser extends BaseXmlParser {

  private final String[] manufacturerPath = {"CMPolicy", "ProbePolicy", "Manufacturer"};
  private final String[] modelPath = {"CMPolicy", "ProbePolicy", "Manufacturer", "Model"};
  private final List<ExcludedManufacturer> manufacturers = new ArrayList<ExcludedManufacturer>();
  /**
   * The Manufacturer most recently opened; its Model children are attached here.
   */
  private ExcludedManufacturer current;

  public List<ExcludedManufacturer> getManufacturers() {
    return manufacturers;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      return true;
    }
    if (isCurrentPath(manufacturerPath)) {
      current = new ExcludedManufacturer(parser.getAttributeValue(null, "name"),
          "true".equalsIgnoreCase(parser.getAttributeValue(null, "excludeAll")));
      manufacturers.add(current);
    } else if (isCurrentPath(modelPath)) {
      ExcludedModel model = new ExcludedModel();
      model.setName(parser.getAttributeValue(null, "name"));
      String min = parser.getAttributeValue(null, "minSdkVersion");
      String max = parser.getAttributeValue(null, "maxSdkVersion");
      // An absent SDK bound is stored as 0; for minSdkVersion="21" without maxSdkVersion the model
      // gets 21 and 0.
      model.setMinOsVersion(min == null ? 0 : Conversions.getInteger(min));
      model.setMaxOsVersion(max == null ? 0 : Conversions.getInteger(max));
      // Each Model is handed over in its own one-element list, so addModels is called once per
      // Model.
      List<ExcludedModel> models = new ArrayList<ExcludedModel>();
      models.add(model);
      current.addModels(models);
    }
    return true;
  }
}
