package app.connectivity.profile;

import app.util.StringUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an authorizationResponse document. Values are taken at end tags, when each element's text
 * is complete.
 */
public class AuthorizationResponseParser extends BaseXmlParser {
   /**
    * Paths are matched from the root, so, for example, a pin element outside profile is ignored.
    */
   private final String[] resultPath = { "authorizationResponse", "result"};
   private final String[] actionPath = { "authorizationResponse", "action"};
   private final String[] profileIdPath = { "authorizationResponse", "profile", "profileId"};
   private final String[] pinPath = { "authorizationResponse", "profile", "pin"};
   private final String[] reasonPath = { "authorizationResponse", "reason"};
   /**
    * result whether server accepted or rejected the authorization
    */
   private boolean authorized = false;
   /**
    * profile id from the authorization response
    */
   private String profileId = "";
   
   /** server-generated pin **/
   private String pin = "";
   
   /**
    * reason from the authorization response when it is rejected
    */
   private String reason = null;

   /**
    * profile action
    */
   private String action = null;

   /**
    * Get the action attribute from the &lt;action&gt; node
    * @return the profile action
    */
   public String getAction() {
    return action;
  }
   
   /**
    * Returns the server-generated PIN
    * @return The pin from the authorization response
    */
   public String getPin() {
    return pin;
  }

   /**
    * Returns the profile id from the authorization response
    * @return
    */
   public String getProfileId() {
    return profileId;
  }
   
   /**
    * Returns true if response came back with "Authorized"
    * @return
    */
   public boolean isAuthorized() {
    return authorized;
  }

   @Override
   protected boolean processXml(XmlPullParser parser) throws IOException,
         XmlPullParserException {

      // Only END_TAG events are handled. Returning true always continues parsing.
      switch(parser.getEventType())
      {
         case XmlPullParser.END_TAG:

           // Only "Authorized" in any case sets authorized. Nothing resets it, so a later result
           // element with another value cannot clear it.
           if (isCurrentPath(resultPath)) {
              // we only look for tags with authorized statuses
              String str = getText();
              if (str.equalsIgnoreCase("Authorized")) {
                 authorized = true;
              }
           } else if (isCurrentPath(actionPath)) {
              action = getText();
           } else if (isCurrentPath(profileIdPath)) {
              profileId = getText();
           } else if (isCurrentPath(pinPath)) {
              pin = getText();
           } else if (isCurrentPath(reasonPath)) {
              // Reason and action stay null when their elements are absent, while profileId and
              // pin default to "".
              reason = getText();
           }
      }
      return true;
   }
   
   /* 
    * Dumps the authorization response to string
    */
   @Override
   public String toString() {
      StringBuffer buf = new StringBuffer();
 
      buf.append("AuthorizationResponse [");
      buf.append("\n action\t= ");
      buf.append(action);
      
      buf.append("\n reason\t= ");
      buf.append(reason);

      buf.append("\n result\t= ");
      buf.append(authorized ? "Authorized":"Rejected");

      buf.append("\n profileid\t= ");
      buf.append(profileId);
     
      buf.append("\n pin\t\t= ");
      // The pin value itself is never written here, only whether it is empty.
      buf.append(StringUtils.isNullOrEmpty(pin) ? "empty" : "not empty");
      
      buf.append("\n]");

      return buf.toString();
   }
      
   
}
