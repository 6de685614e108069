// Stands in for the host's set wrapper: changes go through to the wrapped set.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class SetSequence<T> extends AbstractSet<T> {
  private final Set<T> set;

  private SetSequence(Set<T> set) {
    this.set = set;
  }

  public static <T> SetSequence<T> fromSet(Set<T> set) {
    return new SetSequence<>(set);
  }

  public static <T> Set<T> fromSetWithValues(Set<T> set, Iterable<? extends T> values) {
    for (T value : values) {
      set.add(value);
    }
    return set;
  }

  public Iterator<T> iterator() {
    return set.iterator();
  }

  public int size() {
    return set.size();
  }

  public boolean add(T element) {
    return set.add(element);
  }

  public boolean contains(Object element) {
    return set.contains(element);
  }

  public T addElement(T element) {
    set.add(element);
    return element;
  }
}
