// Stands in for the host's event handler: what runs when the page fires the event at its path.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class TemplateEventHandler {
  private final String eventPath;
  private final _FunctionTypes._void_P0_E0 handler;

  public TemplateEventHandler(String eventPath, _FunctionTypes._void_P0_E0 handler) {
    this.eventPath = eventPath;
    this.handler = handler;
  }

  public TemplateEventHandler(String eventPath) {
    this(eventPath, null);
  }

  public String getEventPath() {
    return eventPath;
  }

  public void handle() {
    handler.invoke();
  }
}
