/*
 * Creates page components for the "MailboxSeenMessages" root template, either bare or attached to
 * a parent component with a layout parameter name and a template parameter map.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MailboxSeenMessages_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MailboxSeenMessages_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String layoutParamName, Map<String, Object> templateParameters) {
    return new MailboxSeenMessages_RootHtmlTemplateComponent(parent, layoutParamName, templateParameters);
  }
}
