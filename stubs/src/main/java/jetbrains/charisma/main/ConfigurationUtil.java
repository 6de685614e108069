// Stands in for the host's configuration: hosted mode and the support address come from system
// properties.
package jetbrains.charisma.main;

public class ConfigurationUtil {
  public static boolean isYoutrackHosted() {
    return Boolean.getBoolean("standin.hosted");
  }

  public static String getSupportEmail() {
    return System.getProperty("standin.supportEmail", "support@localhost");
  }
}
