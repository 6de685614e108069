// Stands in for the host's hook on user deletion and merge; the host calls every such bean.
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface UserMergeHandler {
  void userDeleted(Entity deleted, Entity successor);

  void userMerged(Entity from, Entity into);

  Integer priority();
}
