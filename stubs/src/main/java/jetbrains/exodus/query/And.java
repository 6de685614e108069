// Stands in for the host's conjunction.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

/**
 * Tests one entity in memory, while the Xodus And becomes a query that intersects both sides'
 * results.
 */
public class And extends NodeBase {
  private final NodeBase left;
  private final NodeBase right;

  public And(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity entity) {
    return left.matches(entity) && right.matches(entity);
  }
}
