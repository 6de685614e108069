// Stands in for the host's session-bound entity.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
  /** Whether the property differs from its value at the last flush. */
  boolean hasChanges(String property);

  boolean isNew();

  boolean isRemoved();
}
