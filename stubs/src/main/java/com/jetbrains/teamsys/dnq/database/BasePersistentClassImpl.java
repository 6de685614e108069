// Stands in for the host's persistent class base: creates entities of its type and checks them
// before each flush.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;

public class BasePersistentClassImpl {
  protected Entity _constructor(String entityType) {
    return TransientEntityStoreImpl.getInstance().newEntity(entityType);
  }

  public void executeBeforeFlushTrigger(Entity entity) {
  }

  public String getDisplayName(Entity entity) {
    return entity.getType() + ": " + entity.toIdString();
  }

  public void run() {
  }
}
