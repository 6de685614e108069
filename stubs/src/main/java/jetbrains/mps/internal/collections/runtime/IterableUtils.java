// Stands in for the host's string joining.
package jetbrains.mps.internal.collections.runtime;

public class IterableUtils {
  public static String join(Iterable<String> items, String separator) {
    return String.join(separator, items);
  }
}
