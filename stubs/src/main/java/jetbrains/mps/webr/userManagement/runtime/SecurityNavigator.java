// Stands in for the host's security navigator: keeps the URL a user asked for without access, to
// go back to after signing in.
package jetbrains.mps.webr.userManagement.runtime;

public class SecurityNavigator {
  private volatile String requestedUrl;

  public void saveRequestedUrl(String url) {
    requestedUrl = url;
  }

  public String getRequestedUrl() {
    return requestedUrl;
  }
}
