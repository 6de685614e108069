// Stands in for the host's notification case as its channels see it: name, header and mail headers.
package jetbrains.youtrack.notifications.main;

import java.util.Map;

import jetbrains.youtrack.api.notifications.NotificationHeader;

public interface NotificationCase {
  String getName();

  NotificationHeader getHeader();

  Map<String, String> getEmailHeaders(NotificationData data);
}
