// Stands in for the host's notification header base: the id; subclasses give the text.
package jetbrains.youtrack.notifications.sending;

import jetbrains.youtrack.api.notifications.NotificationHeader;

public abstract class NotificationHeaderImpl implements NotificationHeader {
  private final String id;

  public NotificationHeaderImpl(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
