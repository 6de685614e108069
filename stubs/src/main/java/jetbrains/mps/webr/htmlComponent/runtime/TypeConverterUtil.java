// Stands in for the host's converter shortcut: the typeConvertManager bean's text of a value.
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class TypeConverterUtil {
  public static String toString(Object value) {
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value);
  }
}
