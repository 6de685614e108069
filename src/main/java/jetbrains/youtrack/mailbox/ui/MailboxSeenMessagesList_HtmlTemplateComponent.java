/*
 * Renders a paged HTML table of the entries in a mailbox's seenMessages association and lets the
 * user delete one row at a time. renderTemplate reads the mailbox, targetPage and perPage template
 * parameters. It writes one row per message with its id, receive time, sender, status, linked
 * issue, linked comment and a delete link. The methodCall_delete event registered in
 * initEventHandlers resolves a message and calls delete, which removes the entity and queues a
 * refresh of this component. getProfileUrl and isNotEmpty are helpers used while rendering the
 * sender cell.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.SeenMessageImpl;
import jetbrains.youtrack.mailbox.persistent.SeenMessageStatusImpl;

import org.joda.time.format.DateTimeFormat;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailboxSeenMessagesList_HtmlTemplateComponent extends TemplateComponent {

  private boolean odd;

  /**
   * Every constructor hands its arguments to TemplateComponent: those without a controller pass
   * null for it, and those without a component name use MailboxSeenMessagesList.
   */
  public MailboxSeenMessagesList_HtmlTemplateComponent(TemplateComponent parent, String component) {
    super(null, parent, component);
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent(TemplateComponent parent, String component, Map<String, Object> args) {
    super(null, parent, component, args);
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent() {
    super(null, null, "MailboxSeenMessagesList");
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent(Map<String, Object> args) {
    super(null, null, "MailboxSeenMessagesList", args);
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent(TemplateActionController controller, String component, Map<String, Object> args) {
    super(controller, null, component, args);
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String component, Map<String, Object> args) {
    super(controller, parent, component, args);
  }

  protected void initEventHandlers() {
    // Server side of the per-row delete link: the handler reads the message entity from the
    // __param__message event parameter and passes it to delete.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        // generate action invocation
          Entity message = ControllerOperations.<Entity>getEventParameter("__param__message", Entity.class);
        delete(message);
      }
    });
  }

  protected void initTemplateProperties() {
    odd = false;
  }

  protected void renderTemplate(Map<String, Object> dataDependencies,TBuilderContext __p__builderContext) {
    // The id comes from the id parameter, with the full labeled input name of messagesList as the
    // default, and is registered as the refresh target that HtmlTemplate.refresh in delete
    // re-renders.
    String id = ParameterUtil.getParameterString("id", __p__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messagesList"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it produced the output, nothing else is written for this
    // component.
    if (tryRenderHidden(dataDependencies, __p__builderContext, id)) {
      return;
    }
__p__builderContext.appendIndent();
__p__builderContext.append("<div");
__p__builderContext.append(" cn=\"");
// The cn attribute carries this component's ref path for messagesList; the delete link below
// writes its own cn the same way.
__p__builderContext.append(__p__builderContext.getCurrentTemplateComponent().getRefPath("messagesList"));
__p__builderContext.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(__p__builderContext);
__p__builderContext.append(" id=\"");
__p__builderContext.append(HtmlStringUtil.html(__p__builderContext.checkId("id", __p__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messagesList"))));
__p__builderContext.append("\"");
__p__builderContext.append(">");
__p__builderContext.appendNewLine();
__p__builderContext.increaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("<table class=\"table\">");
__p__builderContext.appendNewLine();
__p__builderContext.increaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("<thead>");
__p__builderContext.appendNewLine();
__p__builderContext.increaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("<tr>");
__p__builderContext.appendNewLine();
__p__builderContext.increaseIndent();
__p__builderContext.appendIndent();
// Each header cell's text is looked up by the localizer under a MailboxSeenMessagesList key and
// appended directly to the builder.
__p__builderContext.append("<th>");
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.MESSAGE-ID", __p__builderContext);
__p__builderContext.append("</th>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<th>");
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.Recieved", __p__builderContext);
__p__builderContext.append("</th>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<th>");
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.From", __p__builderContext);
__p__builderContext.append("</th>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<th>");
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.Status", __p__builderContext);
__p__builderContext.append("</th>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<th>");
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.Issue", __p__builderContext);
__p__builderContext.append("</th>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<th>");
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.Comment", __p__builderContext);
__p__builderContext.append("</th>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
// This blank header sits above the right-aligned delete links in each row.
__p__builderContext.append("<th>&nbsp;</th>");
__p__builderContext.appendNewLine();
__p__builderContext.decreaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("</tr>");
__p__builderContext.appendNewLine();
__p__builderContext.decreaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("</thead>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<tbody>");
__p__builderContext.appendNewLine();
__p__builderContext.increaseIndent();
// Rows come from the mailbox's seenMessages sorted by recieveDate. The query skips targetPage
// entries and takes targetPage + perPage - targetPage, which reduces to perPage, so targetPage
// acts as an item offset rather than a page number. For example, targetPage 40 and perPage 20 skip
// 40 and take 20, giving entries 41 to 60. Both values are unboxed from Integer, so each parameter
// must be present.
for (final Entity message : QueryOperations.<Entity>take(QueryOperations.<Entity>skip(QueryOperations.<Entity>query(AssociationSemantics.getToMany((Entity) __p__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox"), "seenMessages"), "SeenMessage", new SortByProperty(null, "recieveDate", false)), ((Integer) __p__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetPage"))), ((Integer) __p__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetPage")) + ((Integer) __p__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("perPage")) - ((Integer) __p__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetPage")))) {
__p__builderContext.appendIndent();
__p__builderContext.append("<tr>");
__p__builderContext.appendNewLine();
__p__builderContext.increaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("<td title=\"");
// The title holds the full message id, while the cell text shows at most its first 20 characters;
// StringUtils.substring returns null for a null id instead of throwing.
__p__builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(message, "id", String.class, null)));
__p__builderContext.append("\">");
__p__builderContext.append(HtmlStringUtil.html(StringUtils.substring(PrimitiveAssociationSemantics.get(message, "id", String.class, null), 0, 20)));
__p__builderContext.append("</td>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<td>");
// recieveDate is read as a Long, converted to the time zone of the current user's general profile,
// and printed in Joda's short date-time style for the localizer's locale.
__p__builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(message, "recieveDate", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateTimeFormat.shortDateTime(), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
__p__builderContext.append("</td>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<td>");
// A non-empty userLogin renders the sender through the {user}<{email}> message, with the closure
// supplying a profile link as the user part. Otherwise only the email is shown. In both branches
// the email is HTML-escaped before substitution.
if (isNotEmpty(PrimitiveAssociationSemantics.<String>get(message, "userLogin", String.class, null))) {
  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.{user}<{email}>", __p__builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() { public void invoke(TBuilderContext __p__builderContext) {
__p__builderContext.append("<a");
__p__builderContext.append(" href=\"");
// getProfileUrl returns an empty string when the message has no user entity, which leaves an empty
// href even though a login is displayed.
__p__builderContext.append(HtmlStringUtil.html(((MailboxSeenMessagesList_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).getProfileUrl(message)));
__p__builderContext.append("\">");
__p__builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(message, "userLogin", String.class, null)));
__p__builderContext.append("</a>");
}}, HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(message, "fromEmail", String.class, null)));
} else {
  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.<{email}>", __p__builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(message, "fromEmail", String.class, null)));
}
__p__builderContext.append("</td>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<td style=\"");
// Statuses whose error flag is true get red text; when the flag is missing, the default argument
// makes it false.
if (PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "status"), "error", Boolean.class, false)) {
__p__builderContext.append("color: red");
}
__p__builderContext.append("\">");
__p__builderContext.append(HtmlStringUtil.html(((SeenMessageStatusImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "status"), "SeenMessageStatus")).getPresentation(AssociationSemantics.getToOne(message, "status"))));
__p__builderContext.append("</td>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<td>");
// A message linked to an issue shows the issue id as a link to its internal URL, with the summary
// as tooltip; otherwise a light no_issue placeholder is shown.
if (!(EntityOperations.equals(AssociationSemantics.getToOne(message, "issue"), null))) {
__p__builderContext.append("<a");
__p__builderContext.append(" title=\"");
__p__builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "issue"), "summary", String.class, null)));
__p__builderContext.append("\"");
__p__builderContext.append(" href=\"");
__p__builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "issue"), "Issue")).getInternalUrl(null, AssociationSemantics.getToOne(message, "issue"))));
__p__builderContext.append("\">");
__p__builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "issue"), "Issue")).getId(AssociationSemantics.getToOne(message, "issue"))));
__p__builderContext.append("</a>");
} else {
__p__builderContext.append("<span");
__p__builderContext.append(" class=\"lightText\"");
__p__builderContext.append(">");
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.no_issue", __p__builderContext);
__p__builderContext.append("</span>");
}
__p__builderContext.append("</td>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<td>");
// The comment cell follows the same pattern: the tooltip holds the whole text blob and the link
// text shows at most its first 20 characters.
if (!(EntityOperations.equals(AssociationSemantics.getToOne(message, "comment"), null))) {
__p__builderContext.append("<a");
__p__builderContext.append(" title=\"");
__p__builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(AssociationSemantics.getToOne(message, "comment"), "text")));
__p__builderContext.append("\"");
__p__builderContext.append(" href=\"");
__p__builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "comment"), "IssueComment")).getUrl(AssociationSemantics.getToOne(message, "comment"))));
__p__builderContext.append("\">");
__p__builderContext.append(HtmlStringUtil.html(StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(AssociationSemantics.getToOne(message, "comment"), "text"), 0, 20)));
__p__builderContext.append("</a>");
} else {
__p__builderContext.append("<span");
__p__builderContext.append(" class=\"lightText\"");
__p__builderContext.append(">");
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.no_comment", __p__builderContext);
__p__builderContext.append("</span>");
}
__p__builderContext.append("</td>");
__p__builderContext.appendNewLine();
__p__builderContext.appendIndent();
__p__builderContext.append("<td style=\"text-align: right\">");
__p__builderContext.appendNewLine();
__p__builderContext.increaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("<a");
__p__builderContext.append(" cn=\"");
__p__builderContext.append(__p__builderContext.getCurrentTemplateComponent().getRefPath("delete"));
__p__builderContext.append("\"");
// p0 carries the message converted to a string by typeConvertManager, and p1 carries the status
// error flag. checkId below receives the same two values together with the delete input name when
// it builds this link's id.
__p__builderContext.append(" p0=\"");
__p__builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(message)));
__p__builderContext.append("\"");
__p__builderContext.append(" p1=\"");
__p__builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "status"), "error", Boolean.class, false))));
__p__builderContext.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(__p__builderContext);
__p__builderContext.append(" id=\"");
__p__builderContext.append(HtmlStringUtil.html(__p__builderContext.checkId("id", __p__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), message, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "status"), "error", Boolean.class, false))));
__p__builderContext.append("\"");
// The javascript:void(0) href keeps the browser from navigating when the link is clicked.
__p__builderContext.append(" href=\"javascript:void(0)\">");
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessagesList.Delete", __p__builderContext);
__p__builderContext.append("</a>");
__p__builderContext.appendNewLine();
__p__builderContext.decreaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("</td>");
__p__builderContext.appendNewLine();
__p__builderContext.decreaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("</tr>");
__p__builderContext.appendNewLine();
}
// The closing tags undo each earlier increaseIndent in reverse order, so the indentation returns
// to the level where the div began.
__p__builderContext.decreaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("</tbody>");
__p__builderContext.appendNewLine();
__p__builderContext.decreaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("</table>");
__p__builderContext.appendNewLine();
__p__builderContext.decreaseIndent();
__p__builderContext.appendIndent();
__p__builderContext.append("</div>");
__p__builderContext.appendNewLine();
  }

  /**
   * Removes the message entity, then queues a refresh of this component as a command response so
   * that the re-rendered list without the deleted row is sent back.
   */
  public void delete(Entity message) {
    EntityOperations.remove(message);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Resolves the user linked to the seen message through SeenMessageImpl. With no user it returns
   * an empty string without calling userProfileService.
   */
  public String getProfileUrl(Entity message) {
    final Entity user = ((SeenMessageImpl) DnqUtils.getPersistentClassInstance(message, "SeenMessage")).getUser(message);
    if ((EntityOperations.equals(user, null))) {
      return "";
    }
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getProfileUrl(user);
  }

  /**
   * True only for a non-null string with at least one character; null and "" both give false.
   */
  public static boolean isNotEmpty(String string) {
    return string != null && string.length() > 0;
  }
}
