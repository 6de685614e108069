// Stands in for the host's workflow rule engine: the threads whose changes it does not react to.
package jetbrains.youtrack.api.application;

public class RuleEngine {
  private final ThreadLocal<Boolean> ignored = ThreadLocal.withInitial(() -> false);

  public void addIgnoreThread() {
    ignored.set(true);
  }

  public void removeIgnoreThread() {
    ignored.set(false);
  }
}
