/*
 * Builds the page for the "MailboxSeenMessages" root template: the controller hands out an Action
 * per request, and the Action wraps the page component in a SmartAdmin layout. The two are linked
 * both ways: the layout holds the page as its nested component, and the page is built with the
 * layout as its parent. The page component stays pushed on the builder context while its
 * parameters are filled and its access is checked. It is popped only when access is granted, and
 * then the layout, not the page, is returned as the root.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.smartadmin.common.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class MailboxSeenMessages_RootHtmlTemplateController extends RootTemplateController {
  public MailboxSeenMessages_RootHtmlTemplateController() {
    super("MailboxSeenMessages");
  }

  public ActionController createAction(String idParam, String windowId) {
    IdParameter idParameter = null;
    // The action gets no id parameter and runs as transactional.
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("MailboxSeenMessages", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    /**
     * Names the request parameters the action reads: "mailbox" and "targetPage".
     */
    protected String[] getActionParameterNames() {
      return new String[]{"mailbox", "targetPage"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "MailboxSeenMessages";
      // Upper-cases the first character and keeps the rest, so "MailboxSeenMessages" comes out
      // unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // One map is shared: the layout is created with it, and the page component fills it later,
      // so the layout sees the values the page puts in.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new MailboxSeenMessages_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // Without access, the full request URL and query, if any, are saved with the security
      // navigator, and null is returned instead of a component.
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(BaseApplication.getRequest().getQueryString() == null ? "" : "?" + BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // Reached only when access is granted; pops the component pushed before the parameters were
      // filled.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
