package app.connectivity.profile;

/**
 * Represents a resource entry.
 *
 */
public class ResourceEntry {
  
  // represents the resource id
  private String resourceId = "";
  // the default resource file name
  private String resourceFileName = "";
  
  /**
   * Return the resource file name this entry is look for a resource id,
   * @return the resourceFileName
   */
  public String getResourceFileName() {
    // Both fields start as empty strings, so a new entry returns "" rather than null until a
    // setter is called.
    return resourceFileName;
  }
  /**
   * Return the resource id
   * @return the resourceId
   */
  public String getResourceId() {
    return resourceId;
  }
  
  /**
   * Set the default resource file name for this object
   * @param resourceFileName the resourceFileName to set
   */
  public void setResourceFileName(String resourceFileName) {
    this.resourceFileName = resourceFileName;
  }
  
  /**
   * Set the resource id,
   * @param resourceId the resourceId to set
   */
  public void setResourceId(String resourceId) {
    this.resourceId = resourceId;
  }

  // intentionally does nothing
  public void setDefaultValue(String def) {
  }
  // intentionally does nothing
  public void setUseDefault(boolean useDefault) {
  }
  
  // package private
  ResourceEntry() {
    
  }
}
