// Stands in for the host's store helpers: the persistent-class registry and the current session.
package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import jetbrains.exodus.entitystore.Entity;

public class DnqUtils {
  public static TransientEntityStoreImpl getTransientStore() {
    return TransientEntityStoreImpl.getInstance();
  }

  public static void setPersistentClassInstance(String entityType, BasePersistentClassImpl instance) {
    getTransientStore().setPersistentClass(entityType, instance);
  }

  /** The class registered for the entity's own type, or for the given type when there is no entity. */
  public static BasePersistentClassImpl getPersistentClassInstance(Entity entity, String entityType) {
    return getTransientStore().getPersistentClass(entity == null ? entityType : entity.getType());
  }

  public static TransientSessionImpl getCurrentTransientSession() {
    TransientSessionImpl session = getTransientStore().getCurrentSession();
    if (session == null) {
      throw new IllegalStateException("No current transaction");
    }
    return session;
  }

  public static boolean _instanceOf(Entity entity, String entityType) {
    return getTransientStore().instanceOf(entity, entityType);
  }

  public static Entity as(Entity entity, String entityType) {
    return _instanceOf(entity, entityType) ? entity : null;
  }
}
