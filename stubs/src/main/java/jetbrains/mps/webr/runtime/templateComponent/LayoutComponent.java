// Stands in for the host's layout: a component that renders a page component nested inside it.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

public abstract class LayoutComponent extends TemplateComponent {
  private TemplateComponent nested;

  public LayoutComponent(TemplateActionController controller, String templateName, Map<String, Object> templateParameters) {
    super(controller, null, templateName, templateParameters);
  }

  public void setNestedTemplateComponent(TemplateComponent nested) {
    this.nested = nested;
  }

  protected void renderNested(TBuilderContext builderContext) {
    buildTemplateComponent(nested, builderContext);
  }
}
