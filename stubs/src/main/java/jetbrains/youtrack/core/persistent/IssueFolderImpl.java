// Stands in for the host's name of a missing project.
package jetbrains.youtrack.core.persistent;

public class IssueFolderImpl {
  public static String getNullName() {
    return "<none>";
  }
}
