/*
 * Builds MailboxSeenMessagesList components for the template runtime. create() makes a standalone
 * instance, and the three-argument create attaches one to a parent under the given name with the
 * given arguments.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MailboxSeenMessagesList_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MailboxSeenMessagesList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> args) {
    return new MailboxSeenMessagesList_HtmlTemplateComponent(parent, name, args);
  }
}
