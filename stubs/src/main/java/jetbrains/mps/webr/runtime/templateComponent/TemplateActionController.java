// Stands in for the host's page action: takes its named parameters from the request and creates
// the component the host renders.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.util.ParameterUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateActionController extends ActionController {
  private final boolean transactional;
  private IdParameter idParameter;

  public TemplateActionController(String templateName, String windowId, ActionFactory actionFactory, boolean transactional) {
    this.transactional = transactional;
  }

  public void setIdParameter(IdParameter idParameter) {
    this.idParameter = idParameter;
  }

  public boolean isTransactional() {
    return transactional;
  }

  protected abstract String[] getActionParameterNames();

  public abstract TemplateComponent createTemplateComponent(TBuilderContext builderContext);

  /** The request's values of the action's parameter names; a missing one is null. */
  public Map<String, ?> getActionParameters() {
    Map<String, String> parameters = new LinkedHashMap<>();
    for (String name : getActionParameterNames()) {
      parameters.put(name, ParameterUtil.getParameterString(name));
    }
    return parameters;
  }
}
