// Stands in for the host's page controller: the host finds it by its page's template name.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class RootTemplateController extends ActionFactory {
  private final String templateName;

  public RootTemplateController(String templateName) {
    this.templateName = templateName;
  }

  public String getTemplateName() {
    return templateName;
  }
}
