// Stands in for the host's property condition.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

/**
 * Compares one entity's property in memory, while the Xodus PropertyEqual becomes a store search
 * by property value.
 */
public class PropertyEqual extends NodeBase {
  private final String name;
  private final Object value;

  public PropertyEqual(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public boolean matches(Entity entity) {
    return same(entity.getProperty(name), value);
  }
}
