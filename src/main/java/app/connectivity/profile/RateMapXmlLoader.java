package app.connectivity.profile;

import app.util.Logger2;
import app.connectivity.util.rate.RateSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the rate map from GlobalCMPolicy.xml. Each Rate element becomes one listener call with its
 * selector, prefix and suffix.
 */
public class RateMapXmlLoader extends BaseXmlParser {
   
   private static final String TAG = "OM.RateMapXml";
   private static final String rateMapFileName = "GlobalCMPolicy.xml";
   private static final String rootTagName = "CMPolicy";
   private static final String rateMapTagName = "RateMap";
   private static final String rateTagName = "Rate";
   private static final String prefixTagName = "Prefix";
   private static final String suffixTagName = "Suffix";
   private static final String rateSelectorAttr = "selector";
   
   // temporary variable holding the default rate selector attribute
   private RateSelector rateSelector = null;
   // configuration directory
   private String configDir = "";
   private String prefix = "", suffix = "";
   
   private RateMapListener listener = null;
   
   /**
    * Each path lists one element per nesting level from the root. A Rate, Prefix or Suffix tag at
    * any other depth or under another parent is ignored.
    */
   private final String[] rateMapPath = {rootTagName, rateMapTagName, rateTagName};
   private final String[] prefixPath = {rootTagName, rateMapTagName, rateTagName, prefixTagName};
   private final String[] suffixPath = {rootTagName, rateMapTagName, rateTagName, suffixTagName};
   
   public RateMapXmlLoader(String configDir, RateMapListener listener) {
      super();
      this.listener = listener;                             // store a reference to the listener object
      this.configDir = configDir;                           // store the configuration directory
   }
   
   /*
    * Reads the rate map file from the configuration directory, if present.
    */
   public void load() {
      FileInputStream in = null;
      try {
         // The directory and file name are joined directly, so configDir must already end with a
         // separator, e.g. "/data/cfg/" gives "/data/cfg/GlobalCMPolicy.xml".
         File rateMapFile = new File(configDir + rateMapFileName);
         // A missing file is not an error: nothing is parsed and the listener is never called.
         if (!rateMapFile.exists()) {
            return;
         }
         
         in = new FileInputStream(rateMapFile);
         readXML(in);                                          // parse the xml file
         
      } catch (Exception e) {
         Logger2.w(TAG, String.format("%s does not exist", rateMapFileName));
      } finally {
         // Runs on every path, including the early return. In that case, and when opening failed,
         // in is still null.
         ProfileCapabilities.close(in);
      }
      
   }

   /**
    * Called once per parser event. Always returning true lets parsing run to the end of the
    * document.
    */
   @Override
   protected boolean processXml(XmlPullParser parser)
         throws IOException, XmlPullParserException {
      int eventType = parser.getEventType();
      switch (eventType) {
      
         case XmlPullParser.START_TAG:
            // only the rate tag carries the selector attribute
            if (isCurrentPath(rateMapPath)) {
               // Only an exact, case-sensitive "T" or "V" changes the selector. Any other value
               // keeps the selector left by the previous Rate element.
               final String T_RATE_SELECTOR = "T";          // Time rate selector
               final String V_RATE_SELECTOR = "V";          // Volume rate selector
               // parse the selector attribute
               String value = parser.getAttributeValue(null, rateSelectorAttr);
               if (T_RATE_SELECTOR.equals(value)) {
                  rateSelector = RateSelector.Time;
               } else if (V_RATE_SELECTOR.equals(value)) {
                  rateSelector = RateSelector.Volume;
               }
            }
           break;
           
      // Prefix and suffix are fields that persist across Rate elements until a later Prefix or
      // Suffix end tag overwrites them.
      case XmlPullParser.END_TAG:
         // when we've reached the end of the prefix or suffix tag, record the corresponding data
         if (isCurrentPath(prefixPath)) prefix = getText();
         else if (isCurrentPath(suffixPath)) suffix = getText();
            // when we've reached the end of the rate map tag, add a rate map entry
         else if (isCurrentPath(rateMapPath)) {
            // Fires at the end of each Rate element, after its Prefix and Suffix end tags have
            // already been recorded.
            listener.addRateMap(rateSelector, prefix, suffix);
         }
      }
      
      // return true to continue parsing
      return true;
   }
   
   /**
    * RateMapListener interface
    */
   public interface RateMapListener {

      /**
       * Callback method used to pass back parsed data
       * @param rateSelector the rate selector
       * @param prefix the prefix
       * @param suffix the suffix
       */
      public void addRateMap(RateSelector rateSelector, String prefix, String suffix);
   }
   
  
}
