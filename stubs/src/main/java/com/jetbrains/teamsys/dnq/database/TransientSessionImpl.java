// Stands in for the host's session: the changes one thread made since its last flush.
package com.jetbrains.teamsys.dnq.database;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TransientSessionImpl {
  private final TransientEntityStoreImpl store;
  /** The state of each changed entity at the last flush. */
  final Map<TransientEntityImpl, TransientEntityImpl> snapshots = new LinkedHashMap<>();
  final Set<TransientEntityImpl> created = new LinkedHashSet<>();

  TransientSessionImpl(TransientEntityStoreImpl store) {
    this.store = store;
  }

  /** Runs the before-flush checks, keeps the changes, then tells the listeners. */
  public void flush() {
    store.flush(this);
  }

  /** Undoes every change since the last flush: new entities vanish, old values and links return. */
  public void revert() {
    synchronized (store.lock) {
      for (TransientEntityImpl entity : created) {
        entity.removed = true;
        store.forget(entity);
      }
      snapshots.forEach(TransientEntityImpl::restore);
      created.clear();
      snapshots.clear();
    }
  }
}
