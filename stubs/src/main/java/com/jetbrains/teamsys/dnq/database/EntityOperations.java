// Stands in for the host's entity helpers.
package com.jetbrains.teamsys.dnq.database;

import java.util.Objects;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public class EntityOperations {
  public static boolean equals(Object a, Object b) {
    return Objects.equals(a, b);
  }

  public static boolean isNew(Entity entity) {
    return entity != null && ((TransientEntity) entity).isNew();
  }

  public static boolean isRemoved(Entity entity) {
    return entity != null && ((TransientEntity) entity).isRemoved();
  }

  public static boolean hasChanges(TransientEntity entity, String property) {
    return entity.hasChanges(property);
  }

  public static void remove(Entity entity) {
    if (entity != null) {
      entity.getStore().remove(entity);
    }
  }
}
