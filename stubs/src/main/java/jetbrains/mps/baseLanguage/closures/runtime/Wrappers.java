// Stands in for the host's mutable boxes that closures write to.
package jetbrains.mps.baseLanguage.closures.runtime;

public class Wrappers {
  public static class _int {
    public int value;

    public _int() {
    }

    public _int(int value) {
      this.value = value;
    }
  }

  public static class _boolean {
    public boolean value;

    public _boolean(boolean value) {
      this.value = value;
    }
  }
}
