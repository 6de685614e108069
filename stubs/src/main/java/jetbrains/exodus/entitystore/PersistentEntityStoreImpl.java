// Stands in for the host's persistent store behind the transient one.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.env.Environment;

public class PersistentEntityStoreImpl {
  private int suspended;

  public Environment getEnvironment() {
    return new Environment() {
      public void suspendGC() {
        suspended++;
      }

      public void resumeGC() {
        suspended--;
      }
    };
  }
}
