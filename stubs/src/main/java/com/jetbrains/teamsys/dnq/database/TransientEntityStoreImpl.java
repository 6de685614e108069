// Stands in for the host's entity store: one in-memory store behind both entity APIs, with
// per-thread sessions, the persistent-class registry and the entity listeners.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import kotlin.jvm.functions.Function1;
import kotlinx.dnq.XdModel;

public class TransientEntityStoreImpl {
  private static volatile TransientEntityStoreImpl instance = new TransientEntityStoreImpl();

  final Object lock = new Object();
  private final Map<Long, TransientEntityImpl> entities = new LinkedHashMap<>();
  private long lastId;
  private final Map<String, BasePersistentClassImpl> classes = new ConcurrentHashMap<>();
  private final List<Map.Entry<String, EntityAdapter<Entity>>> listeners = new CopyOnWriteArrayList<>();
  /** Links whose targets are owned by the source and removed with it. */
  private final Set<String> childLinks = ConcurrentHashMap.newKeySet();
  private final ThreadLocal<TransientSessionImpl> current = new ThreadLocal<>();

  public static TransientEntityStoreImpl getInstance() {
    return instance;
  }

  /** Starts over with an empty store, as a new host process does. */
  public static void reset() {
    instance = new TransientEntityStoreImpl();
  }

  /** Runs the block in the thread's session, opening one if there is none; the outermost block flushes. */
  public <T> T transactional(Function1<? super TransientSessionImpl, ? extends T> block) {
    TransientSessionImpl session = current.get();
    if (session != null) {
      return block.invoke(session);
    }
    session = new TransientSessionImpl(this);
    current.set(session);
    try {
      T result = block.invoke(session);
      session.flush();
      return result;
    } catch (Throwable t) {
      session.revert();
      throw TransientEntityStoreImpl.<RuntimeException>sneaky(t);
    } finally {
      current.remove();
    }
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> E sneaky(Throwable t) throws E {
    throw (E) t;
  }

  public TransientSessionImpl getCurrentSession() {
    return current.get();
  }

  /** Records the entity's state before its first change since the last flush. */
  void touch(TransientEntityImpl entity) {
    if (entity.live != null) {
      throw new IllegalStateException("Old state of " + entity + " is read-only");
    }
    TransientSessionImpl session = current.get();
    if (session == null) {
      throw new IllegalStateException("Changing " + entity + " outside a transaction");
    }
    if (!session.created.contains(entity) && !session.snapshots.containsKey(entity)) {
      session.snapshots.put(entity, entity.copyState());
    }
  }

  public Entity newEntity(String type) {
    synchronized (lock) {
      TransientSessionImpl session = current.get();
      if (session == null) {
        throw new IllegalStateException("Creating " + type + " outside a transaction");
      }
      // Ids here come from one counter that every type shares, so each id string is a single
      // number. In Xodus, an entity id pairs a type id with a local id that is numbered per type,
      // and its id string joins the two with a dash.
      TransientEntityImpl entity = new TransientEntityImpl(this, ++lastId, type);
      entities.put(entity.id, entity);
      session.created.add(entity);
      return entity;
    }
  }

  void forget(TransientEntityImpl entity) {
    entities.remove(entity.id);
  }

  /**
   * Only a plain number parses here, so an id string in the Xodus form of type id, dash and local
   * id gives null instead of an entity.
   */
  public Entity findById(String id) {
    synchronized (lock) {
      try {
        TransientEntityImpl entity = entities.get(Long.parseLong(id));
        return entity == null || entity.removed ? null : entity;
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }

  /** Every stored entity of the type or of a type whose persistent class extends its class, oldest first. */
  public List<Entity> getAll(String type) {
    synchronized (lock) {
      List<Entity> result = new ArrayList<>();
      for (TransientEntityImpl entity : entities.values()) {
        if (!entity.removed && instanceOf(entity, type)) {
          result.add(entity);
        }
      }
      return result;
    }
  }

  public boolean instanceOf(Entity entity, String type) {
    if (entity == null) {
      return false;
    }
    if (entity.getType().equals(type)) {
      return true;
    }
    BasePersistentClassImpl own = classes.get(entity.getType());
    BasePersistentClassImpl other = classes.get(type);
    return own != null && other != null && other.getClass().isInstance(own);
  }

  public void markChildLink(String link) {
    childLinks.add(link);
  }

  /** Removes the entity with the entities it owns, and every link that points at it. */
  public void remove(Entity target) {
    TransientEntityImpl entity = (TransientEntityImpl) target;
    if (entity.removed) {
      return;
    }
    for (String link : childLinks) {
      for (Entity child : entity.getLinks(link)) {
        remove(child);
      }
    }
    synchronized (lock) {
      touch(entity);
      entity.removed = true;
      for (TransientEntityImpl other : entities.values()) {
        if (!other.removed) {
          for (String link : other.linksTo(entity)) {
            other.deleteLink(link, entity);
          }
        }
      }
    }
  }

  void flush(TransientSessionImpl session) {
    List<TransientEntityImpl> changed = new ArrayList<>(session.created);
    changed.addAll(session.snapshots.keySet());
    for (TransientEntityImpl entity : changed) {
      if (!entity.removed) {
        BasePersistentClassImpl persistentClass = classes.get(entity.type);
        if (persistentClass != null) {
          persistentClass.executeBeforeFlushTrigger(entity);
        }
        XdModel.INSTANCE.beforeFlush(entity);
      }
    }
    List<Runnable> events = new ArrayList<>();
    synchronized (lock) {
      for (TransientEntityImpl entity : session.created) {
        if (entity.removed) {
          forget(entity);
        } else {
          events.add(() -> fire(entity, adapter -> adapter.addedSync(entity)));
        }
      }
      session.snapshots.forEach((entity, before) -> {
        if (entity.removed) {
          forget(entity);
          if (!before.removed) {
            events.add(() -> fire(entity, adapter -> adapter.removedSync(entity)));
          }
        } else {
          TransientEntityImpl old = new TransientEntityImpl(entity, before);
          events.add(() -> fire(entity, adapter -> adapter.updatedSync(old, entity)));
        }
      });
      session.created.clear();
      session.snapshots.clear();
    }
    events.forEach(Runnable::run);
  }

  private void fire(Entity entity, java.util.function.Consumer<EntityAdapter<Entity>> event) {
    for (Map.Entry<String, EntityAdapter<Entity>> listener : listeners) {
      if (instanceOf(entity, listener.getKey())) {
        event.accept(listener.getValue());
      }
    }
  }

  public void addListener(String type, EntityAdapter<Entity> listener) {
    listeners.add(Map.entry(type, listener));
  }

  public void removeListener(String type, EntityAdapter<Entity> listener) {
    listeners.remove(Map.entry(type, listener));
  }

  public void setPersistentClass(String type, BasePersistentClassImpl instance) {
    classes.put(type, instance);
  }

  public BasePersistentClassImpl getPersistentClass(String type) {
    return classes.get(type);
  }

  public BasePersistentClassImpl getCachedPersistentClassInstance(Class<?> persistentClass) {
    for (BasePersistentClassImpl instance : classes.values()) {
      if (instance.getClass() == persistentClass) {
        return instance;
      }
    }
    return null;
  }
}
