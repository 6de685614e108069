// Stands in for the host's mutable pair.
package jetbrains.mps.baseLanguage.tuples.runtime;

public class Tuples {
  public static class _2<A, B> {
    private A first;
    private B second;

    _2(A first, B second) {
      this.first = first;
      this.second = second;
    }

    public A _0() {
      return first;
    }

    public B _1() {
      return second;
    }

    public A _0(A value) {
      return first = value;
    }

    public B _1(B value) {
      return second = value;
    }
  }
}
