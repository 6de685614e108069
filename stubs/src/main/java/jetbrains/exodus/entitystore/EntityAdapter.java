// Stands in for the host's entity listener; the store calls it after each flush.
package jetbrains.exodus.entitystore;

public class EntityAdapter<T> {
  public void addedSync(T added) {
  }

  public void updatedSync(T old, T current) {
  }

  public void removedSync(T removed) {
  }
}
