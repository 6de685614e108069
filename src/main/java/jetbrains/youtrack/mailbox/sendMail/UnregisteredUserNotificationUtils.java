/*
 * Entry points for workflow mail sent to arbitrary addresses. sendMail hands the message to the
 * "sendingEmailController" bean, which may drop it under the mail limit. It then increments two
 * statistics counters. sendMailExported takes an issue ID string, resolves the issue, and fills in
 * the sender address and display name from the issue's project before calling sendMail.
 */
package jetbrains.youtrack.mailbox.sendMail;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.notifications.NotificationProvider;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

public class UnregisteredUserNotificationUtils {
  public UnregisteredUserNotificationUtils() {
  }

  /**
   * Both counters are incremented even when the controller drops the message for being over the
   * limit.
   */
  public static void sendMail(String fromPersonal, String from, String email, String cc, String subject, String body, Entity issue) {
    ((SendingEmailController) ServiceLocator.getBean("sendingEmailController")).trySendMail(issue, fromPersonal, from, email, cc, subject, body);

    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(
      (StatisticsFeatureDescription) ServiceLocator.getBean("notificationToUnregisteredUserSent")
    );

    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(
      (StatisticsFeatureDescription) ServiceLocator.getBean("notificationFromWorkflowToUnregistered")
    );
  }

  public static void sendMailExported(String projectPersonalTitle, String email, String cc, String subject, String body, String issueId) {
    Entity issue = IssueImpl.fromId(issueId);
    // When the ID resolves to no issue, the provider receives a null project, and that null issue
    // is still passed on to sendMail.
    String from = (((NotificationProvider) ServiceLocator.getBean("notificationProvider"))).getFromEmailFor(EntityOperations.equals(issue, null) ? null : AssociationSemantics.getToOne(issue, "project"));
    // A caller-supplied title wins only when it is non-null and non-empty. Otherwise the project's
    // display name from the provider is used.
    String fromPersonal = projectPersonalTitle != null && projectPersonalTitle.length() > 0 ? projectPersonalTitle : (((NotificationProvider) ServiceLocator.getBean("notificationProvider"))).getFromPersonalFor(EntityOperations.equals(issue, null) ? null : AssociationSemantics.getToOne(issue, "project"));
    sendMail(fromPersonal, from, email, cc, subject, body, issue);
  }
}
