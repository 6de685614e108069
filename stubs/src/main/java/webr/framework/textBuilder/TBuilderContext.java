// Stands in for the host's page builder: appends HTML to a buffer and keeps the component being
// rendered.
package webr.framework.textBuilder;

import java.util.ArrayDeque;
import java.util.Deque;

import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TBuilderContext {
  private final StringBuilder buffer = new StringBuilder();
  private final Deque<TemplateComponent> components = new ArrayDeque<>();
  private int indent;
  private String templateName;
  private String layoutName;

  public void append(String text) {
    buffer.append(text);
  }

  public void appendIndent() {
    buffer.append("  ".repeat(indent));
  }

  public void appendNewLine() {
    buffer.append('\n');
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    indent--;
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return components.peek();
  }

  public void pushCurrentTemplateComponent(TemplateComponent component) {
    components.push(component);
  }

  public void popCurrentTemplateComponent() {
    components.pop();
  }

  public TemplateComponent getOldChildTemplateComponent(String name) {
    return getCurrentTemplateComponent().getOldChildTemplateComponent(name);
  }

  /** The default id, made unique per row by the converted extra values. */
  public String checkId(String attribute, String defaultId, Object... extra) {
    StringBuilder id = new StringBuilder(defaultId);
    for (Object value : extra) {
      id.append('_').append(TypeConverterUtil.toString(value));
    }
    return id.toString();
  }

  public void setCurrentTemplateName(String templateName) {
    this.templateName = templateName;
  }

  public String getCurrentTemplateName() {
    return templateName;
  }

  public void setCurrentLayoutName(String layoutName) {
    this.layoutName = layoutName;
  }

  public String getCurrentLayoutName() {
    return layoutName;
  }

  @Override
  public String toString() {
    return buffer.toString();
  }
}
