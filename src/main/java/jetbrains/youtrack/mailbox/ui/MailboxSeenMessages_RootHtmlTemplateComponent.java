/*
 * Renders an admin-only panel of a mailbox's processed ("seenMessages") messages: a combobox to
 * pick the mailbox, a message-list child "ml", and a pager child "mp" that appears only when the
 * mailbox holds more than one page of messages. The "mailbox" and "targetPage" parameters come
 * from string action parameters in initTemplateParameters. onEnter fills in defaults for them and
 * sets up the shared perPage, pagerInfo and selectedMailbox fields, which renderTemplate and
 * doBuildComponentTree then read. The combobox change event swaps the mailbox, resets to page 0
 * and refreshes the panel. The Load event returns the script that fills the combobox list.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailboxSeenMessages_RootHtmlTemplateComponent extends TemplateComponent {
  public  MailboxSeenMessages_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public  MailboxSeenMessages_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public  MailboxSeenMessages_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public  MailboxSeenMessages_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with no controller and no parent; the template name is fixed to
   * "MailboxSeenMessages", as in the no-argument constructor below.
   */
  public  MailboxSeenMessages_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailboxSeenMessages", templateParameters);
  }

  public  MailboxSeenMessages_RootHtmlTemplateComponent() {
    super(null, null, "MailboxSeenMessages");
  }

  /**
   * Registers two handlers, both keyed to events of the "mbcb" combobox widget, so that widget
   * must exist when this runs.
   */
  protected void initEventHandlers() {
    // On a combobox change, the whole panel state is rebuilt from the newly chosen mailbox, as
    // onEnter does for a fresh request.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("mbcb").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the chosen entity from the combobox's labeled input and stores it as the "mailbox"
        // parameter, which the children and pager below read back.
        MailboxSeenMessages_RootHtmlTemplateComponent.this.getTemplateParameters().put("mailbox", ControllerOperations.<Entity>getLabeledInputValue(MailboxSeenMessages_RootHtmlTemplateComponent.this.getWidget("mbcb").getWidgetId(), Entity.class));
        // Goes back to page 0, since the previous page number may not exist in the newly chosen
        // mailbox.
        MailboxSeenMessages_RootHtmlTemplateComponent.this.getTemplateParameters().put("targetPage", 0);
        // Rebuilds the pager from the new page, the new mailbox's seenMessages count, perPage and
        // 5. It must come after the two puts above, because it reads both values back from the
        // parameter map.
        MailboxSeenMessages_RootHtmlTemplateComponent.this.pagerInfo = new PagerInfo((Integer)MailboxSeenMessages_RootHtmlTemplateComponent.this.getTemplateParameters().get("targetPage"), (int)AssociationSemantics.getToManySize((Entity)MailboxSeenMessages_RootHtmlTemplateComponent.this.getTemplateParameters().get("mailbox"), "seenMessages"), MailboxSeenMessages_RootHtmlTemplateComponent.this.perPage, 5);
        // Keeps the field that feeds the combobox's registered input value in step with the
        // parameter, so the re-render shows the new choice.
        MailboxSeenMessages_RootHtmlTemplateComponent.this.selectedMailbox = (Entity)MailboxSeenMessages_RootHtmlTemplateComponent.this.getTemplateParameters().get("mailbox");
        // Queues a refresh of this component, which re-renders the element whose id renderTemplate
        // registers.
        jetbrains.mps.webr.runtime.templateComponent.Widget.addCommandResponseSafe(MailboxSeenMessages_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(MailboxSeenMessages_RootHtmlTemplateComponent.this));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("mbcb").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Answers the combobox's lazy-load request: the "prefix" and "skip" event parameters go to
        // getmbcbData, and the script it builds is sent back to the client to evaluate.
        String data = MailboxSeenMessages_RootHtmlTemplateComponent.this.getmbcbData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        MailboxSeenMessages_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Page title: a localized message whose {0} argument is the HTML-escaped application name from
    // the central manager.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MailboxSeenMessages.Mailbox_Processed_Messages_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName())));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Only users holding ADMIN_READ_APP may open this page; the current user is both the entity
    // checked and the user passed to the permission check.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
  }

  protected void onEnter() {
    // perPage is fixed at 25 before the pager is built; the pager, both children and the pager
    // threshold in rendering all use this value.
    this.perPage = 25;
    // Keeps a mailbox passed in; otherwise falls back to the first of all Mailbox entities, so a
    // bare request still opens on a mailbox.
    this.getTemplateParameters().put("mailbox", !EntityOperations.equals((Entity)this.getTemplateParameters().get("mailbox"), null) ? (Entity)this.getTemplateParameters().get("mailbox") : QueryOperations.getFirst(QueryOperations.queryGetAll("Mailbox")));
    // A missing page number becomes 0; a request carrying only a mailbox therefore shows the first
    // page.
    this.getTemplateParameters().put("targetPage", (((Integer)this.getTemplateParameters().get("targetPage")) != null ? (int)(Integer)this.getTemplateParameters().get("targetPage") : 0));
    // Pager state comes from the page, the total seenMessages count of the chosen mailbox, perPage
    // and 5; both rendering paths pass this object unchanged to the "mp" child.
    this.pagerInfo = new PagerInfo((Integer)this.getTemplateParameters().get("targetPage"), (int)AssociationSemantics.getToManySize((Entity)this.getTemplateParameters().get("mailbox"), "seenMessages"), this.perPage, 5);
    // selectedMailbox mirrors the parameter and is what the combobox registers as its input value
    // while rendering.
    this.selectedMailbox = (Entity)this.getTemplateParameters().get("mailbox");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The root id is the "id" request parameter if present, else the full labeled name of
    // "rootPanel". Registering it as the refresh element lets HtmlTemplate.refresh replace exactly
    // this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPanel"));
    this.setRefreshElementId(id);
    // If the framework renders the component hidden, none of the markup below is written and no
    // children are built.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the component reference path so client code can map the element
    // back to "rootPanel".
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxSeenMessages.Mailbox_Processed_Messages", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Inner "messages" container; the combobox, the list child and the optional pager are all
    // written inside it.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("messages"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messages"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Registers selectedMailbox as the input value under the combobox's posted name. The entity
    // this returns, not the field itself, drives the _valueId, value and valueId written below.
    final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(selectedMailbox), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mbcb"), true), false);

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mbcb"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mbcb"))));
    builderContext.append("\"");
    // Client-side combobox markup; _valueId holds the string form of the selected entity so the
    // widget knows its current value.
    builderContext.append(" class=\"combobox mailbox-select-account\" customClass=\"mailbox-select-account\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\" nocircle=\"true\"");
    builderContext.append(" local=\"true\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mbcb"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no mailbox, the input gets the "empty" class and an empty value string, instead of a
    // URL.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The visible text is the mailbox URL from MailboxImpl.getUrl, the same renderer getmbcbData
    // uses, so the input text matches a list entry.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity mb) {
        return ((MailboxImpl)DnqUtils.getPersistentClassInstance(mb, "Mailbox")).getUrl(mb);
      }
    }.invoke(value))));
    // valueId repeats the converted entity id from _valueId on the input element itself.
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
    // The hidden comboboxList holds the initial list script, built with an empty prefix and null
    // skip and HTML-escaped, so the client has the mailbox list without a first Load round trip.
    builderContext.append(HtmlStringUtil.html(((MailboxSeenMessages_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getmbcbData("", null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the list child: the current mailbox, page and page size, all read from this
    // component's state.
    Map<String, Object> childTemplateParameters;
    childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("mailbox", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox"));
    childTemplateParameters.put("targetPage", (Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetPage"));
    childTemplateParameters.put("perPage", this.perPage);
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ml";
        // An existing "ml" child from the previous build is reused with fresh parameters; a new
        // one is created only on first render.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new MailboxSeenMessagesList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, a detached child is built with no controller, parent or name.
        childTemplateComponent = new MailboxSeenMessagesList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name "ml" is what getOldChildTemplateComponent looks up on the next render.
      childTemplateComponent.setRefName("ml");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Attaching the child lets later refreshes find and reuse it.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child into the same builder at the current indent, inside the "messages" div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Pager only when the mailbox has more messages than one page: with perPage 25, 25 messages
    // give no pager and 26 give one.
    if (AssociationSemantics.getToManySize((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox"), "seenMessages") > this.perPage) {
      Map<String, Object> childTemplateParameters1;
      childTemplateParameters1 = TemplateComponent.newParamsMap();
      childTemplateParameters1.put("mailbox", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox"));
      // The pager gets the prebuilt PagerInfo rather than the raw targetPage.
      childTemplateParameters1.put("pagerInfo", this.pagerInfo);
      childTemplateParameters1.put("perPage", this.perPage);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "mp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MailboxSeenMessagesPager_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent = new MailboxSeenMessagesPager_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent.setRefName("mp");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Closes, in order, the "messages" div, the "jt-panel-content" div and the root panel div,
    // undoing the three indent increases.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "ml" and conditional "mp" children as renderTemplate, but without writing
   * HTML; its conditions and parameters must stay in step with renderTemplate so both paths yield
   * the same tree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;
    childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("mailbox", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox"));
    childTemplateParameters.put("targetPage", (Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetPage"));
    childTemplateParameters.put("perPage", this.perPage);
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ml";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // A previous child is reused with new parameters, else a new one is created under this
        // component with the same name.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MailboxSeenMessagesList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The detached case uses the single-map constructor, which takes the default template name
        // of that child class.
        childTemplateComponent = new MailboxSeenMessagesList_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses so the child's own subtree is built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Same threshold as in rendering: the pager child exists only when the seenMessages count
    // exceeds perPage.
    if (AssociationSemantics.getToManySize((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox"), "seenMessages") > this.perPage) {
      Map<String, Object> childTemplateParameters1;
      childTemplateParameters1 = TemplateComponent.newParamsMap();
      childTemplateParameters1.put("mailbox", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox"));
      childTemplateParameters1.put("pagerInfo", this.pagerInfo);
      childTemplateParameters1.put("perPage", this.perPage);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "mp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent = new MailboxSeenMessagesPager_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new MailboxSeenMessagesPager_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  // Builds the JavaScript that fills the mailbox combobox with all mailboxes.
  public String getmbcbData(final String prefix, final Integer skip) {
    // Every Mailbox entity is a candidate; size counts them all before rendering.
    final Iterable<Entity> records = QueryOperations.queryGetAll("Mailbox");
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);

    size.value = QueryOperations.getSize(records);
    // With to equal to the full count and from at 0, the loop below can emit every mailbox.
    to.value = size.value;

    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        // Emits a JavaScript array literal "a" with one {text, id, empty} object per mailbox.
        builderContext.append("var a = [");
        boolean first;
        first = true;
        // Entry text is the mailbox URL, matching the value written into the combobox input.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity mb) {
            return ((MailboxImpl)DnqUtils.getPersistentClassInstance(mb, "Mailbox")).getUrl(mb);
          }
        };
        int count = 0;

        // Skips from items (here 0) and stops after to items or at the end of the query.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        for (; iter.hasNext() && count < to.value; ) {
          ++count;
          Entity r = iter.next();

          // A comma goes before every entry except the first, so the array literal stays valid.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Text and id are JS-string-escaped. The id is the typeConvertManager string form, the
          // same form initTemplateParameters converts back into an entity.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }

        // If items remain after to entries, size is capped at to. Otherwise the true count is
        // known: with 3 mailboxes, the loop ends at count 3, size becomes 0 + 3 = 3 and exactSize
        // becomes true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }

        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Looks up the client-side combobox object by its widget id and passes it the array
        // through update(a).
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "mbcb"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);

    return data;
  }

  /**
   * For a request driven by an action controller, both parameters arrive as strings and are
   * converted through typeConvertManager: "mailbox" into an Entity, "targetPage" into an Integer.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap;
      rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("mailbox", ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Entity>fromString((String)action.getActionParameters().get("mailbox"), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("targetPage", ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Integer>fromString((String)action.getActionParameters().get("targetPage"), Integer.class.getName()));
      return rootMap;
    }
    // Without an action controller, the parameters are whatever the base class supplies.
    return super.initTemplateParameters();
  }

  /**
   * Page size set in onEnter and passed to both children and to the pager threshold.
   */
  private int perPage;
  /**
   * Built in onEnter and in the change handler; rendering only passes it to the pager child.
   */
  private PagerInfo pagerInfo;
  private int found;
  /**
   * The mailbox the combobox shows as selected; it is updated together with the "mailbox"
   * parameter.
   */
  private Entity selectedMailbox;
}
