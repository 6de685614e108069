// Stands in for the host's negation.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

/**
 * Tests one entity in memory, while the Xodus UnaryNot subtracts the child's result from all
 * entities of the type.
 */
public class UnaryNot extends NodeBase {
  private final NodeBase child;

  public UnaryNot(NodeBase child) {
    this.child = child;
  }

  public boolean matches(Entity entity) {
    return !child.matches(entity);
  }
}
