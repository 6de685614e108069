// Stands in for the host's sender settings: the address from the notification settings, the
// project's name as the sender's name.
package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class NotificationProvider {
  public String getFromEmailFor(Entity project) {
    return (String) ((Entity) ServiceLocator.getBean("notificationsConfig")).getProperty("smtpFrom");
  }

  public String getFromPersonalFor(Entity project) {
    return project == null ? null : (String) project.getProperty("name");
  }
}
