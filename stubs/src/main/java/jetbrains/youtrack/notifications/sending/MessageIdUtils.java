// Stands in for the host's message ids of outgoing notifications: unique, and marked by a domain
// of the host's own.
package jetbrains.youtrack.notifications.sending;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class MessageIdUtils {
  private static final String DOMAIN = "@notifications.host";

  /** Without angle brackets; the mail builder adds them. */
  public static String generateIssueId() {
    return UUID.randomUUID() + DOMAIN;
  }

  public static boolean isYoutrackGeneratedMessageId(String id) {
    return id != null && StringUtils.strip(id, "<> ").endsWith(DOMAIN);
  }
}
