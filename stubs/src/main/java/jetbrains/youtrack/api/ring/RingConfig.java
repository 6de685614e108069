// Stands in for the host's Hub (sign-in service) settings, read from system properties.
package jetbrains.youtrack.api.ring;

public class RingConfig {
  public boolean isEnabled() {
    return Boolean.getBoolean("standin.hub");
  }

  public boolean isReadOnly() {
    return Boolean.getBoolean("standin.hub.readOnly");
  }
}
