// Stands in for the host's deferred localized message.
package jetbrains.mps.internationalization.runtime;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizationObject {
  private final String key;
  private final Object[] args;

  public LocalizationObject(String key, Object... args) {
    this.key = key;
    this.args = args;
  }

  public String getLocalizedMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(key, args);
  }

  /** Only English texts exist here, so the default message is the localized one. */
  public String getDefaultMessage() {
    return getLocalizedMessage();
  }
}
