// Stands in for the host's user profiles, read from the user entity: notification switches
// (on unless set to false) and the time zone (UTC unless set).
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;

import org.joda.time.DateTimeZone;

public class UserProfileService {
  public NotificationsProfile getNotificationsProfile(Entity user) {
    return new NotificationsProfile(user);
  }

  public GeneralProfile getGeneralUserProfile(Entity user) {
    return new GeneralProfile(user);
  }

  public String getProfileUrl(Entity user) {
    return "/users/" + user.getProperty("login");
  }

  public static class NotificationsProfile {
    private final Entity user;

    NotificationsProfile(Entity user) {
      this.user = user;
    }

    public boolean isMailboxNotificationsEnabled() {
      return !Boolean.FALSE.equals(user.getProperty("mailboxNotifications"));
    }

    public boolean isEmailNotificationsEnabled() {
      return !Boolean.FALSE.equals(user.getProperty("emailNotifications"));
    }
  }

  public static class GeneralProfile {
    private final Entity user;

    GeneralProfile(Entity user) {
      this.user = user;
    }

    public DateTimeZone getTimeZone() {
      Object zone = user == null ? null : user.getProperty("timeZone");
      return zone == null ? DateTimeZone.UTC : DateTimeZone.forID((String) zone);
    }
  }
}
