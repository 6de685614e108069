// Stands in for the host's entity interface: one entity of the in-memory store.
package jetbrains.exodus.entitystore;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;

public interface Entity {
  String toIdString();

  TransientEntityStoreImpl getStore();

  String getType();

  Object getProperty(String name);

  /** A null value deletes the property. */
  void setProperty(String name, Object value);

  Entity getLink(String name);

  Iterable<Entity> getLinks(String name);

  /** Replaces every target of the link; a null target clears it. */
  void setLink(String name, Entity target);

  void addLink(String name, Entity target);

  void deleteLink(String name, Entity target);
}
