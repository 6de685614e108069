package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Renders the page links under a mailbox's seen messages: the current page as plain text, the
 * others as links that open the page again with "mailbox" and "targetPage". Like the list,
 * "targetPage" is an item offset, so the link to page 2 carries perPage. The template parameters
 * "mailbox", "pagerInfo" and "perPage" must all be set.
 */
public class MailboxSeenMessagesPager_HtmlTemplateComponent extends TemplateComponent {

  public MailboxSeenMessagesPager_HtmlTemplateComponent(TemplateComponent parent, String component, Map<String, Object> args) {
    super(null, parent, component, args);
  }

  /**
   * Without a component name the default name "MailboxSeenMessagesPager" is used.
   */
  public MailboxSeenMessagesPager_HtmlTemplateComponent(Map<String, Object> args) {
    super(null, null, "MailboxSeenMessagesPager", args);
  }

  public MailboxSeenMessagesPager_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String component, Map<String, Object> args) {
    super(controller, parent, component, args);
  }

  protected void renderTemplate(Map<String, Object> dataDependencies, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pager"));
    setRefreshElementId(id);
    if (tryRenderHidden(dataDependencies, builderContext, id)) {
      return;
    }
    PagerInfo pagerInfo = (PagerInfo) dataDependencies.get("pagerInfo");
    builderContext.appendIndent();
    builderContext.append("<div class=\"pager\" id=\"" + HtmlStringUtil.html(id) + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    for (int page = pagerInfo.getFirstVisiblePage(); page <= pagerInfo.getLastVisiblePage(); page++) {
      builderContext.appendIndent();
      if (page == pagerInfo.getCurrentPage()) {
        builderContext.append("<span class=\"current\">" + (page + 1) + "</span>");
      } else {
        builderContext.append("<a href=\"" + HtmlStringUtil.html(getPageUrl((Entity) dataDependencies.get("mailbox"), page * (Integer) dataDependencies.get("perPage"))) + "\">" + (page + 1) + "</a>");
      }
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The page's own URL for the mailbox, starting at the given item offset.
   */
  public String getPageUrl(Entity mailbox, int offset) {
    String mailboxId = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(mailbox);
    return UrlUtil.getActionUrl("MailboxSeenMessages", null, false, true, new QueryParameter[]{new QueryParameter("mailbox", mailboxId), new QueryParameter("targetPage", String.valueOf(offset))});
  }
}
