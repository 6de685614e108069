// Stands in for the host's notification header: an id and the text shown with the notification.
package jetbrains.youtrack.api.notifications;

public interface NotificationHeader {
  String getId();

  String getValue();
}
