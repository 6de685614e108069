// Stands in for the host's condition on the entity a link points to.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinksEqualDecorator extends NodeBase {
  private final String name;
  private final NodeBase decorated;

  public LinksEqualDecorator(String name, NodeBase decorated, String linkEntityType) {
    this.name = name;
    this.decorated = decorated;
  }

  public boolean matches(Entity entity) {
    Entity target = entity.getLink(name);
    return target != null && decorated.matches(target);
  }
}
