// Stands in for the host's star tag, a user's own tag for the issues he watches.
package jetbrains.charisma.smartui.watchFolder;

public class StarService {
  public String getStarName() {
    return "Star";
  }
}
