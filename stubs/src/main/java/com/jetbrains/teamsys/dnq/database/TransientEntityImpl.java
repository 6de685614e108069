// Stands in for the host's entity: properties and named links in the in-memory store. A snapshot
// entity holds the state an entity had at the last flush and refers to the live one.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public class TransientEntityImpl implements TransientEntity {
  final TransientEntityStoreImpl store;
  final long id;
  final String type;
  final TransientEntityImpl live;
  Map<String, Object> props = new LinkedHashMap<>();
  Map<String, LinkedHashSet<Entity>> links = new LinkedHashMap<>();
  boolean removed;

  TransientEntityImpl(TransientEntityStoreImpl store, long id, String type) {
    this.store = store;
    this.id = id;
    this.type = type;
    this.live = null;
  }

  /** A read-only copy of the live entity as it was before the changes since the last flush. */
  TransientEntityImpl(TransientEntityImpl live, TransientEntityImpl state) {
    this.store = live.store;
    this.id = live.id;
    this.type = live.type;
    this.live = live;
    restore(state);
  }

  TransientEntityImpl copyState() {
    TransientEntityImpl copy = new TransientEntityImpl(store, id, type);
    copy.restore(this);
    return copy;
  }

  void restore(TransientEntityImpl state) {
    props = new LinkedHashMap<>(state.props);
    links = new LinkedHashMap<>();
    state.links.forEach((name, targets) -> links.put(name, new LinkedHashSet<>(targets)));
    removed = state.removed;
  }

  /**
   * The id string is the bare store-wide counter, such as "12", unlike Xodus, where it joins the
   * entity type id and the local id with a dash.
   */
  public String toIdString() {
    return String.valueOf(id);
  }

  public TransientEntityStoreImpl getStore() {
    return store;
  }

  public String getType() {
    return type;
  }

  public Object getProperty(String name) {
    synchronized (store.lock) {
      return props.get(name);
    }
  }

  public void setProperty(String name, Object value) {
    synchronized (store.lock) {
      if (Objects.equals(props.get(name), value)) {
        return;
      }
      store.touch(this);
      if (value == null) {
        props.remove(name);
      } else {
        props.put(name, value);
      }
    }
  }

  public Entity getLink(String name) {
    synchronized (store.lock) {
      LinkedHashSet<Entity> targets = links.get(name);
      return targets == null || targets.isEmpty() ? null : targets.iterator().next();
    }
  }

  public Iterable<Entity> getLinks(String name) {
    synchronized (store.lock) {
      LinkedHashSet<Entity> targets = links.get(name);
      return targets == null ? new ArrayList<>() : new ArrayList<>(targets);
    }
  }

  public void setLink(String name, Entity target) {
    synchronized (store.lock) {
      store.touch(this);
      links.remove(name);
      if (target != null) {
        links.computeIfAbsent(name, n -> new LinkedHashSet<>()).add(target);
      }
    }
  }

  public void addLink(String name, Entity target) {
    synchronized (store.lock) {
      store.touch(this);
      links.computeIfAbsent(name, n -> new LinkedHashSet<>()).add(target);
    }
  }

  public void deleteLink(String name, Entity target) {
    synchronized (store.lock) {
      store.touch(this);
      LinkedHashSet<Entity> targets = links.get(name);
      if (targets != null) {
        targets.remove(target);
      }
    }
  }

  /** Names of the links of this entity that point at the target. */
  List<String> linksTo(Entity target) {
    List<String> result = new ArrayList<>();
    links.forEach((name, targets) -> {
      if (targets.contains(target)) {
        result.add(name);
      }
    });
    return result;
  }

  public boolean hasChanges(String property) {
    if (live != null) {
      return !Objects.equals(getProperty(property), live.getProperty(property));
    }
    TransientSessionImpl session = store.getCurrentSession();
    if (session == null) {
      return false;
    }
    TransientEntityImpl before = session.snapshots.get(this);
    if (session.created.contains(this)) {
      return getProperty(property) != null;
    }
    return before != null && !Objects.equals(before.props.get(property), getProperty(property));
  }

  public boolean isNew() {
    TransientSessionImpl session = store.getCurrentSession();
    return session != null && session.created.contains(this);
  }

  public boolean isRemoved() {
    return removed;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TransientEntityImpl && ((TransientEntityImpl) o).id == id && ((TransientEntityImpl) o).store == store;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }

  @Override
  public String toString() {
    return type + "[" + id + "]";
  }
}
