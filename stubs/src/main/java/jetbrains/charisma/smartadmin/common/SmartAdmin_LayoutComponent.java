// Stands in for the host's admin layout: an HTML page with the "title" parameter as its title and
// the nested page component as its body.
package jetbrains.charisma.smartadmin.common;

import java.util.Map;
import java.util.Objects;

import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SmartAdmin_LayoutComponent extends LayoutComponent {
  public SmartAdmin_LayoutComponent(TemplateActionController controller, Map<String, Object> templateParameters) {
    super(controller, "SmartAdmin", templateParameters);
  }

  /** The title is HTML already: the page escapes the values it puts into it. */
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    builderContext.append("<!DOCTYPE html>\n<html>\n<head><title>" + Objects.toString(templateParameters.get("title"), "") + "</title></head>\n");
    builderContext.append("<body class=\"" + HtmlStringUtil.html(builderContext.getCurrentLayoutName() + " " + builderContext.getCurrentTemplateName()) + "\">\n");
    builderContext.increaseIndent();
    renderNested(builderContext);
    builderContext.decreaseIndent();
    builderContext.append("</body>\n</html>\n");
  }
}
