// Stands in for the host's storage environment; the in-memory store has no garbage collector.
package jetbrains.exodus.env;

public interface Environment {
  void suspendGC();

  void resumeGC();
}
