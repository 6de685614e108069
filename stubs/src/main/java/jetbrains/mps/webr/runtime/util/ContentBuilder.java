// Stands in for the host's content builder: renders a body into a fresh context as the component.
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.textBuilder.TBuilderContext;

public class ContentBuilder {
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> body, boolean unused, TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext();
    builderContext.pushCurrentTemplateComponent(component);
    body.invoke(builderContext);
    return builderContext.toString();
  }
}
