// Stands in for the host's tuple factory.
package jetbrains.mps.baseLanguage.tuples.runtime;

public class MultiTuple {
  public static <A, B> Tuples._2<A, B> from(A first, B second) {
    return new Tuples._2<>(first, second);
  }
}
