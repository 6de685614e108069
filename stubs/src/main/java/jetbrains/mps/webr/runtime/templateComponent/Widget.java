// Stands in for the host's widget: a named input of a component, with its id and event paths.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

public class Widget {
  private final TemplateComponent component;
  private final String name;

  Widget(TemplateComponent component, String name) {
    this.component = component;
    this.name = name;
  }

  public String getEventName(String event) {
    return component.getEventPath(name + "." + event);
  }

  public String getWidgetId() {
    return component.getFullLabeledInputName(name);
  }

  public static String getWidgetId(Widget widget) {
    return widget.getWidgetId();
  }

  public static void addCommandResponseSafe(TemplateComponent component, ResponseFactory.Response response) {
    component.addCommandResponse(response);
  }
}
