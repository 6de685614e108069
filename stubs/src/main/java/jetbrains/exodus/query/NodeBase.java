// Stands in for the host's query condition: a predicate over entities.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public abstract class NodeBase {
  public abstract boolean matches(Entity entity);

  static boolean same(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
