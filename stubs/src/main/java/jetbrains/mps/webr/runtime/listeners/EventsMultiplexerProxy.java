// Stands in for the host's entity event hub: listeners go straight to the store.
package jetbrains.mps.webr.runtime.listeners;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EventsMultiplexerProxy {
  public void addListener(String entityType, EntityAdapter<Entity> listener) {
    DnqUtils.getTransientStore().addListener(entityType, listener);
  }

  public void removeListener(String entityType, EntityAdapter<Entity> listener) {
    DnqUtils.getTransientStore().removeListener(entityType, listener);
  }
}
