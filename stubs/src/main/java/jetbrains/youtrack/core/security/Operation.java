// Stands in for the host's access operations.
package jetbrains.youtrack.core.security;

public enum Operation {
  READ
}
