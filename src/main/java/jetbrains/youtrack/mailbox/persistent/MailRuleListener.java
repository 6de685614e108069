/*
 * Calls MailboxLifecycle.cancel for a rule's mailbox when a mail rule stops being active, by
 * listening for MailRule entity events between application start and stop. A rule counts here only
 * if it was not disabled and its project is not archived. Cancellation follows when such a rule is
 * deleted or switches from enabled to disabled. stop removes the same adapter instance that start
 * registered.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter;

public class MailRuleListener extends AppLifecycleListenerAdapter {
  private EntityAdapter<Entity> mailRuleListener = new EntityAdapter<Entity>() {
    @Override
    public void removedSync(Entity removed) {
      // A deleted rule that was already disabled, or whose project is archived, triggers no
      // cancellation.
      if (!(Boolean) PrimitiveAssociationSemantics.get(removed, "disabled", Boolean.class, null)) {
        Entity project = AssociationSemantics.getToOne(removed, "project");
        if (!(Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null)) {
          Entity mailbox = AssociationSemantics.getToOne(removed, "mailbox");
          ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).cancel(mailbox);
        }
      }
    }

    @Override
    public void updatedSync(Entity old, Entity current) {
      // Only the change of disabled from false to true counts; re-enabling a rule or editing one
      // that is already disabled does nothing here.
      if (!(Boolean) PrimitiveAssociationSemantics.get(old, "disabled", Boolean.class, null)
          && (Boolean) PrimitiveAssociationSemantics.get(current, "disabled", Boolean.class, null)) {
        Entity project = AssociationSemantics.getToOne(current, "project");
        // Project and mailbox are read from the rule's state after the update.
        if (!(Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null)) {
          Entity mailbox = AssociationSemantics.getToOne(current, "mailbox");
          ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).cancel(mailbox);
        }
      }
    }
  };

  /**
   * Subscribes the adapter to MailRule events; stop must later remove this same instance.
   */
  @Override
  public void start() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("MailRule", this.mailRuleListener);
  }

  @Override
  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("MailRule", this.mailRuleListener);
  }
}
