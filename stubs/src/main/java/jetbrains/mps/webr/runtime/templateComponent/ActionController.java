// Stands in for the host's action controller type: what a page controller creates per request.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class ActionController {
  /** Whether the host serves the action inside a transaction. */
  public abstract boolean isTransactional();
}
