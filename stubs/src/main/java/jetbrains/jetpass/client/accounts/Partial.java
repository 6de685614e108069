// Stands in for the Hub client's field selection; the stand-in always answers the id.
package jetbrains.jetpass.client.accounts;

public class Partial {
  public enum User {
    ID
  }

  public static Partial user(User field) {
    return new Partial();
  }
}
