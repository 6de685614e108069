// Stands in for the host's template component: a node of a page's component tree that renders
// itself into a TBuilderContext and keeps its parameters, children and refresh target.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateComponent {
  protected TemplateActionController templateActionController;
  private final TemplateComponent parent;
  private final String templateName;
  private String refName;
  private String refreshElementId;
  private Map<String, Object> templateParameters;
  private Map<String, TemplateComponent> children = new LinkedHashMap<>();
  private Map<String, TemplateComponent> oldChildren = children;
  private boolean initialized;

  public TemplateComponent(TemplateActionController controller, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    this.templateActionController = controller;
    this.parent = parent;
    this.templateName = templateName;
    this.templateParameters = templateParameters;
  }

  public TemplateComponent(TemplateActionController controller, TemplateComponent parent, String templateName) {
    this(controller, parent, templateName, null);
  }

  // Hooks a component overrides; by default a component has no properties, handlers, entry step,
  // layout parameters or children to set up.
  protected void initTemplateProperties() {
  }

  protected void initEventHandlers() {
  }

  protected void onEnter() {
  }

  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
  }

  protected abstract void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext);

  protected Map<String, Object> initTemplateParameters() {
    return newParamsMap();
  }

  protected boolean doHasAccess(TBuilderContext builderContext) {
    return true;
  }

  public boolean hasAccess(TBuilderContext builderContext) {
    return doHasAccess(builderContext);
  }

  /** Runs the component's init (once), onEnter and renderTemplate, with it as the current component. */
  public static void buildTemplateComponent(TemplateComponent component, TBuilderContext builderContext) {
    component.build(builderContext, true);
  }

  /** As buildTemplateComponent, but builds the children without rendering HTML. */
  public static void buildComponentTree(TemplateComponent component, TBuilderContext builderContext) {
    component.build(builderContext, false);
  }

  private void build(TBuilderContext builderContext, boolean render) {
    builderContext.pushCurrentTemplateComponent(this);
    if (!initialized) {
      initialized = true;
      initTemplateProperties();
      initEventHandlers();
    }
    onEnter();
    oldChildren = children;
    children = new LinkedHashMap<>();
    if (render) {
      renderTemplate(getTemplateParameters(), builderContext);
    } else {
      doBuildComponentTree(getTemplateParameters(), builderContext);
    }
    builderContext.popCurrentTemplateComponent();
  }

  /** Takes the component's own parameters, then lets it put its layout's parameters. */
  public void fillTemplateParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
    getTemplateParameters();
    fillLayoutParameters(layoutParameters, builderContext);
  }

  public Map<String, Object> getTemplateParameters() {
    if (templateParameters == null) {
      templateParameters = initTemplateParameters();
    }
    return templateParameters;
  }

  public void setTemplateParameters(Map<String, Object> templateParameters) {
    this.templateParameters = templateParameters;
  }

  public static Map<String, Object> newParamsMap() {
    return new LinkedHashMap<>();
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  /** Dotted ref names from the top component down to this one. */
  private String getPath() {
    String own = refName != null ? refName : templateName;
    return parent == null ? own : parent.getPath() + "." + own;
  }

  public String getRefPath(String name) {
    return getPath() + "." + name;
  }

  public String getFullLabeledInputName(String name) {
    return getRefPath(name);
  }

  public String getEventPath(String event) {
    return getRefPath(event);
  }

  public void addChildTemplateComponent(String name, TemplateComponent child) {
    children.put(name, child);
  }

  /** The child of that name from this component's previous build. */
  public TemplateComponent getOldChildTemplateComponent(String name) {
    return oldChildren.get(name);
  }

  public Widget getWidget(String name) {
    return new Widget(this, name);
  }

  public static Widget getWidget(TemplateComponent component, String name) {
    return component.getWidget(name);
  }

  public void addEventHandler(TemplateEventHandler handler) {
    BaseApplication.addEventHandler(handler);
  }

  public void addCommandResponse(ResponseFactory.Response response) {
    BaseApplication.addCommandResponse(response);
  }

  public void setRefreshElementId(String id) {
    refreshElementId = id;
  }

  public String getRefreshElementId() {
    return refreshElementId;
  }

  /** With the template parameter "hidden" true, writes only an empty hidden element with the id. */
  public boolean tryRenderHidden(Map<String, Object> templateParameters, TBuilderContext builderContext, String id) {
    if (!Boolean.TRUE.equals(templateParameters.get("hidden"))) {
      return false;
    }
    builderContext.append("<div id=\"" + HtmlStringUtil.html(id) + "\" style=\"display: none\"></div>");
    return true;
  }

  /** The value the request posted for the input, converted to the input's type, else its own value. */
  public Object registerInputValue(InputValue input, String posted, boolean unused) {
    return posted == null ? input.value : ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(posted, input.className);
  }
}
