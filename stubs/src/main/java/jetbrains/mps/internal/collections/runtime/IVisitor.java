// Stands in for the host's closure type of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T it);
}
