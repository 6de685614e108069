// Stands in for the host's refresh command: renders the component again for its refresh element.
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlTemplate {
  public static ResponseFactory.Response refresh(TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext();
    TemplateComponent.buildTemplateComponent(component, builderContext);
    return new ResponseFactory.Response(component.getRefreshElementId(), builderContext.toString());
  }
}
