/*
 * Throttles outgoing mail. The limit comes from a system property, and 0 means unlimited. Messages
 * are counted within a time window, 86400000 ms by default, and passed to the "emailSender" bean
 * while under the limit. Over the limit, messages are dropped. One round of admin notifications
 * goes out per window: to root on hosted installs, otherwise to every user with ADMIN_UPDATE_APP
 * and a non-empty email. A window restarts lazily, on the first send after nextCounterRestart has
 * passed.
 */
package jetbrains.youtrack.mailbox.sendMail;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class SendingEmailController {

  private static String MAIL_LIMIT = "jetbrains.youtrack.mailLimit";
  private static String MAIL_COUNTER_RESTART_INTERVAL = "jetbrains.youtrack.mailCounterRestartInterval";
  /**
   * 86400000 ms is 24 hours.
   */
  private static int DEFAULT_RESTART_INTERVAL = 86400000;

  protected static Log log = LogFactory.getLog(SendingEmailController.class);

  private int mailCounter = 0;
  /**
   * Integer.decode also accepts hex ("0x...") and leading-zero octal. A non-numeric property
   * throws NumberFormatException when the controller is constructed.
   */
  private int mailLimit = Integer.decode(System.getProperty(MAIL_LIMIT, "0"));
  private int mailCounterRestartInteval;
  private Long nextCounterRestart;
  private boolean notificationsForAdminsAreSent;

  public SendingEmailController() {
    // With a limit of 0, the interval and restart time stay unset, which is harmless because
    // trySendMail then skips the counting branch entirely.
    if (mailLimit > 0) {
      mailCounterRestartInteval = Integer.decode(System.getProperty(MAIL_COUNTER_RESTART_INTERVAL, "0"));
      if (mailCounterRestartInteval == 0) {
        mailCounterRestartInteval = DEFAULT_RESTART_INTERVAL;
      }
      nextCounterRestart = System.currentTimeMillis() + mailCounterRestartInteval;
      notificationsForAdminsAreSent = false;
    }
  }

  public int getMailCounter() {
    return mailCounter;
  }

  /**
   * Uses the default interval and ignores the interval property. It opens a fresh window but does
   * not zero mailCounter. A negative limit blocks every message, because the counter can never be
   * below it.
   */
  public void setMailLimit(int mailLimit) {
    this.mailLimit = mailLimit;
    mailCounterRestartInteval = DEFAULT_RESTART_INTERVAL;
    nextCounterRestart = System.currentTimeMillis() + mailCounterRestartInteval;
    notificationsForAdminsAreSent = false;
  }

  public void resetNextCounterRestart() {
    // Setting the restart time to now makes the next trySendMail start a new window, zeroing the
    // counter and re-arming the admin notification.
    nextCounterRestart = System.currentTimeMillis();
  }

  public void trySendMail(Entity relatedIssueEntity, String fromName, String from, String to, String cc, String subject, String body) {
    if (mailLimit == 0) {
      ((EmailSender) ServiceLocator.getBean("emailSender")).sendMail(relatedIssueEntity, fromName, from, to, cc, subject, body);
    } else {
      // The window has expired once its restart time is at or before now. The new window is
      // measured from this send, not from the old restart time.
      if (DateTimeOperations.compare(nextCounterRestart, CompareType.LE, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())) {
        nextCounterRestart = System.currentTimeMillis() + mailCounterRestartInteval;
        mailCounter = 0;
        notificationsForAdminsAreSent = false;
      }
      // Example with limit 3: messages 1 to 3 are sent, message 4 is dropped and triggers the
      // admin notification, and message 5 is dropped silently until the window restarts.
      if (mailCounter < mailLimit) {
        mailCounter++;
        ((EmailSender) ServiceLocator.getBean("emailSender")).sendMail(relatedIssueEntity, fromName, from, to, cc, subject, body);
      } else if (!notificationsForAdminsAreSent) {
        if (log.isWarnEnabled()) {
          log.warn(getAdminMessageReason());
        }

        if (ConfigurationUtil.isYoutrackHosted()) {
          Entity admin = ((UserService) ServiceLocator.getBean("userService")).getRoot();
          if (isNotEmpty((String) PrimitiveAssociationSemantics.get(admin, "email", String.class, null))) {
            ((EmailSender) ServiceLocator.getBean("emailSender")).sendAdminMail(fromName, from, admin, mailLimit, nextCounterRestart);
          } else {
            if (log.isWarnEnabled()) {
              log.warn("Failed to notify root on " + getAdminMessageReason() + " because his/her email is empty");
            }
          }
        } else {
          // The filter is lazy. The loop and the emptiness check below each evaluate it over all
          // users.
          Iterable<Entity> admins = Sequence.fromIterable(UserImpl.all()).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).hasPermission(Permission.ADMIN_UPDATE_APP, it) && isNotEmpty((String) PrimitiveAssociationSemantics.get(it, "email", String.class, null));
            }
          });
          for (Entity admin : Sequence.fromIterable(admins)) {
            ((EmailSender) ServiceLocator.getBean("emailSender")).sendAdminMail(fromName, from, admin, mailLimit, nextCounterRestart);
          }
          if (QueryOperations.isEmpty(admins)) {
            if (log.isWarnEnabled()) {
              log.warn("Failed to notify admins on " + getAdminMessageReason() + " because their emails are empty");
            }
          }
        }
        // Set even when nobody could be notified, so the warnings are also logged only once per
        // window.
        notificationsForAdminsAreSent = true;
      }
    }
  }

  public String getAdminMessageReason() {
    return "Workflow failure: You've exceeded daily limit for sent emails";
  }

  /**
   * Both null and "" count as empty.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
