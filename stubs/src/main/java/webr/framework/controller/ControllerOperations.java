// Stands in for the host's event inputs: request parameters converted to the asked type.
package webr.framework.controller;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ControllerOperations {
  /** The value the request posted for the widget with this id. */
  public static <T> T getLabeledInputValue(String widgetId, Class<T> type) {
    return getEventParameter(widgetId, type);
  }

  public static <T> T getEventParameter(String name, Class<T> type) {
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(ParameterUtil.getParameterString(name), type.getName());
  }
}
