// Stands in for the host's principal manager: the logged-in user of this thread, and a temporary
// server principal that replaces it while set.
package jetbrains.mps.webr.userManagement.runtime;

import jetbrains.exodus.entitystore.Entity;

public class PrincipalManager {
  private final ThreadLocal<Entity> user = new ThreadLocal<>();
  private final ThreadLocal<Entity> temporary = new ThreadLocal<>();

  public void setUser(Entity loggedIn) {
    user.set(loggedIn);
  }

  public Entity getPrincipal() {
    return temporary.get() != null ? temporary.get() : user.get();
  }

  public void setTemporaryServerPrincipal(Entity principal) {
    temporary.set(principal);
  }

  public void unsetTemporaryServerPrincipal() {
    temporary.remove();
  }
}
