// Stands in for the host's sort node: it keeps every entity and orders them by one property.
package jetbrains.exodus.query;

import java.util.Comparator;

import jetbrains.exodus.entitystore.Entity;

public class SortByProperty extends NodeBase {
  private final NodeBase child;
  private final String name;
  private final boolean ascending;

  public SortByProperty(NodeBase child, String name, boolean ascending) {
    this.child = child;
    this.name = name;
    this.ascending = ascending;
  }

  public boolean matches(Entity entity) {
    return child == null || child.matches(entity);
  }

  @SuppressWarnings("unchecked")
  public Comparator<Entity> comparator() {
    Comparator<Entity> byValue = Comparator.comparing(e -> (Comparable<Object>) e.getProperty(name), Comparator.nullsFirst(Comparator.naturalOrder()));
    return ascending ? byValue : byValue.reversed();
  }
}
