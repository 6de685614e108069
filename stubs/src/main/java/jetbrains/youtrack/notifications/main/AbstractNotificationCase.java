// Stands in for the host's notification case base: its name, title and description keys, group,
// and the template data it builds for sending and for the template editor's preview.
package jetbrains.youtrack.notifications.main;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;

public abstract class AbstractNotificationCase implements NotificationCase {
  private String name;
  private String l10n_title_id;
  private String l10n_description_id;
  private NotificationGroup parentGroup;
  private boolean customizable = true;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getL10n_title_id() {
    return l10n_title_id;
  }

  public void setL10n_title_id(String id) {
    l10n_title_id = id;
  }

  public String getL10n_description_id() {
    return l10n_description_id;
  }

  public void setL10n_description_id(String id) {
    l10n_description_id = id;
  }

  public NotificationGroup getParentGroup() {
    return parentGroup;
  }

  public void setParentGroup(NotificationGroup group) {
    parentGroup = group;
  }

  public boolean getCustomizable() {
    return customizable;
  }

  public void setCustomizable(boolean customizable) {
    this.customizable = customizable;
  }

  public Map<String, String> getEmailHeaders(NotificationData data) {
    return null;
  }

  public NotificationData createEmptyContextData(Entity issue) {
    return new NotificationData(issue);
  }

  public abstract NotificationData createTestData(Entity issue, Entity to);

  public abstract Set<String> getAvailableVariables();
}
