// Stands in for the host's action factory type.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class ActionFactory {
  public abstract ActionController createAction(String idParam, String windowId);
}
