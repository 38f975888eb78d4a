/*
 * Serializable holder for one directory's identifier, file name, USID flag, auth format and
 * auto-connect settings. All values are fixed at construction and returned unchanged by the
 * getters.
 */
package app.connectivity.profile;

import java.io.Serializable;

public class DirectoryInfo implements Serializable
{
     private String directoryId;
     private String dirFileName;
     private boolean usidEnabled;
     private String authFormat;
     private boolean forcedAutoConnect;
     private AutoConnectSettings.AutoConnectMode dirAutoConnect;

     public DirectoryInfo(String dirId, String dirFile, String eapConfig, String eapType, String eapTunnelUri, boolean usidExists, String authFormat, boolean dirAutoConnect, AutoConnectSettings.AutoConnectMode dirAutoConnectMode)
     {
          this.directoryId = dirId;
          this.dirFileName = dirFile;
          this.usidEnabled = usidExists;
          this.authFormat = authFormat;
          // The boolean parameter named dirAutoConnect is stored as forcedAutoConnect and returned
          // by getForcedAutoConnect, while the mode parameter is what getDirAutoConnect returns.
          this.forcedAutoConnect = dirAutoConnect;
          this.dirAutoConnect = dirAutoConnectMode;
     }

     public String getAuthFormat()
     {
          return authFormat;
     }

     public AutoConnectSettings.AutoConnectMode getDirAutoConnect()
     {
          return dirAutoConnect;
     }

     public String getDirFileName()
     {
          return dirFileName;
     }

     public String getDirectoryId()
     {
          return directoryId;
     }

     public boolean getForcedAutoConnect()
     {
          return forcedAutoConnect;
     }

     public boolean isUsidEnabled()
     {
          return usidEnabled;
     }
}
