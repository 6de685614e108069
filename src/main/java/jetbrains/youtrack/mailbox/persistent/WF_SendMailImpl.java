/*
 * Persistent-class wrapper for the "WF_SendMail" entity type. Its static sendMail overloads all
 * end in UnregisteredUserNotificationUtils.sendMail. The shorter overloads take the sender address
 * and display name from the notification provider for the issue's project. The shortest overload
 * also passes a null cc. run registers this instance under the entity type, which is where
 * constructor later looks it up.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.notifications.NotificationProvider;
import jetbrains.youtrack.mailbox.sendMail.UnregisteredUserNotificationUtils;

public class WF_SendMailImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WF_SendMail";

  public WF_SendMailImpl() {
  }

  /**
   * Registration must happen before constructor is called, since constructor fetches the instance
   * through the same type key.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  /**
   * Resolves the registered instance by entity type and asks it to create a new entity of that
   * same type.
   */
  private static Entity constructor() {
    return ((WF_SendMailImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static void sendMail(String fromPersonal, String from, String email, String cc, String subject, String body, Entity issue) {
    UnregisteredUserNotificationUtils.sendMail(fromPersonal, from, email, cc, subject, body, issue);
  }

  public static void sendMail(String email, String cc, String subject, String body, Entity issue) {
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // The provider bean is looked up separately for the address and for the display name, and both
    // use the same project.
    String from = (((NotificationProvider) ServiceLocator.getBean("notificationProvider"))).getFromEmailFor(project);
    String fromPersonal = (((NotificationProvider) ServiceLocator.getBean("notificationProvider"))).getFromPersonalFor(project);
    sendMail(fromPersonal, from, email, cc, subject, body, issue);
  }

  public static void sendMail(String email, String subject, String body, Entity issue) {
    // Delegates with a null cc, so the message goes out without a copy recipient.
    sendMail(email, null, subject, body, issue);
  }

  /**
   * Returns only the sender address that sendMail would use for this issue's project, without
   * sending anything.
   */
  public static String getNotificationEmail(Entity issue) {
    Entity project = AssociationSemantics.getToOne(issue, "project");
    return (((NotificationProvider) ServiceLocator.getBean("notificationProvider"))).getFromEmailFor(project);
  }
}
