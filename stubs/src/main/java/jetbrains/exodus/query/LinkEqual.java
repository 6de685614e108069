// Stands in for the host's link condition; a null target matches an empty link.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinkEqual extends NodeBase {
  private final String name;
  private final Entity target;

  public LinkEqual(String name, Entity target) {
    this.name = name;
    this.target = target;
  }

  public boolean matches(Entity entity) {
    return same(entity.getLink(name), target);
  }
}
