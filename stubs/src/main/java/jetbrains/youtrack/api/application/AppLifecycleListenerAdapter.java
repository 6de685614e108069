// Stands in for the host's application lifecycle listener; the start calls start() on each bean.
package jetbrains.youtrack.api.application;

public class AppLifecycleListenerAdapter {
  public void start() {
  }

  public void stop() {
  }
}
