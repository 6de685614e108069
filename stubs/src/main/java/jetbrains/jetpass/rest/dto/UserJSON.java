// Stands in for a Hub user as the Hub client returns it.
package jetbrains.jetpass.rest.dto;

public class UserJSON {
  private final String id;

  public UserJSON(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
