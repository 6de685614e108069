/*
 * Defines ten outcome statuses as predefined entities keyed by localizationId, each with an error
 * flag and a retry flag. Registering the class creates any of them not yet stored. MailboxFetcher
 * links one of them to each seen message through get(). getPresentation turns a stored status into
 * text through the localizer bean.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The outcomes recorded for a seen message. The failures are errors; only a failed command allows
 * the message to be fetched again.
 */
public class SeenMessageStatusImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SeenMessageStatus";
  public static final PredefinedEntity INVALID_EMAIL_FORMAT = status("Invalid_email_format", true, false);
  public static final PredefinedEntity BANNED_USER = status("Banned_user", true, false);
  public static final PredefinedEntity UNRESOLVED_USER = status("Unresolved_user", true, false);
  public static final PredefinedEntity NO_PERMISSIONS_USER = status("No_permissions_user", true, false);
  /**
   * An own notification is neither an error nor retried, unlike the four sender problems above.
   */
  public static final PredefinedEntity YOUTRACK_NOTIFICATION = status("Own_notification", false, false);
  public static final PredefinedEntity COMMAND_FAILED = status("Command_failed", true, true);
  public static final PredefinedEntity COMMENT_CREATED = status("Comment_created", false, false);
  public static final PredefinedEntity ISSUE_CREATED = status("Issue_created", false, false);
  public static final PredefinedEntity FILTERED_MESSAGE = status("Filtered_message", false, false);
  public static final PredefinedEntity AUTO_REPLY_ATTACHED = status("Auto_reply_attached", false, false);

  private static PredefinedEntity status(String name, boolean error, boolean retry) {
    // The key is localizationId, so status("Banned_user", true, false) is stored and found as
    // "SeenMessageStatus.Banned_user", with error true and retry false.
    return new PredefinedEntity(__ENTITY_TYPE__, "localizationId", "SeenMessageStatus." + name, "error", error, "retry", retry);
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    // Lists every constant; a constant left out here would not be created during registration.
    PredefinedEntity.createAll(INVALID_EMAIL_FORMAT, BANNED_USER, UNRESOLVED_USER, NO_PERMISSIONS_USER, YOUTRACK_NOTIFICATION, COMMAND_FAILED, COMMENT_CREATED, ISSUE_CREATED, FILTERED_MESSAGE, AUTO_REPLY_ATTACHED);
  }

  /**
   * A missing status is presented as an empty text.
   */
  public String getPresentation(Entity status) {
    // Looks up the stored key, e.g. "SeenMessageStatus.Issue_created", in the localizer's
    // messages.
    return status == null ? "" : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg((String) status.getProperty("localizationId"));
  }
}
