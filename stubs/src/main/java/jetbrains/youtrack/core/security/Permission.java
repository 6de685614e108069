// Stands in for the host's permissions; a user holds a set of their names.
package jetbrains.youtrack.core.security;

public enum Permission {
  READ_ISSUE, CREATE_ISSUE, CREATE_COMMENT, ADMIN_READ_APP, ADMIN_UPDATE_APP
}
