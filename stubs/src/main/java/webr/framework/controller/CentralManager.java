// Stands in for the host's application settings: its name and base URL, set in the host's beans.
package webr.framework.controller;

public class CentralManager {
  private String applicationName;
  private String baseUrl;

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }
}
