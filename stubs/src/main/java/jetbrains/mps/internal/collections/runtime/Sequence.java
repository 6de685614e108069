// Stands in for the host's lazy-looking sequence; this one copies eagerly.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The where and select methods here call the filter or selector on every item at once and return a
 * copy; MPS sequences evaluate lazily, only when they are iterated.
 */
public class Sequence<T> implements Iterable<T> {
  private final Iterable<T> items;

  private Sequence(Iterable<T> items) {
    this.items = items;
  }

  public static <T> Sequence<T> fromIterable(Iterable<T> items) {
    return new Sequence<>(items == null ? Collections.<T>emptyList() : items);
  }

  public static <T> Sequence<T> fromArray(T[] items) {
    return new Sequence<>(Arrays.asList(items));
  }

  public static <T> Sequence<T> singleton(T item) {
    return new Sequence<>(Collections.singletonList(item));
  }

  public Iterator<T> iterator() {
    return items.iterator();
  }

  public boolean any(IWhereFilter<T> filter) {
    for (T item : items) {
      if (filter.accept(item)) {
        return true;
      }
    }
    return false;
  }

  public Sequence<T> where(IWhereFilter<T> filter) {
    List<T> result = new ArrayList<>();
    for (T item : items) {
      if (filter.accept(item)) {
        result.add(item);
      }
    }
    return new Sequence<>(result);
  }

  public <U> Sequence<U> select(ISelector<T, U> selector) {
    List<U> result = new ArrayList<>();
    for (T item : items) {
      result.add(selector.select(item));
    }
    return new Sequence<>(result);
  }

  public Sequence<T> concat(Sequence<T> other) {
    List<T> result = toListSequence();
    for (T item : other) {
      result.add(item);
    }
    return new Sequence<>(result);
  }

  public void visitAll(IVisitor<T> visitor) {
    for (T item : toListSequence()) {
      visitor.visit(item);
    }
  }

  public List<T> toListSequence() {
    List<T> result = new ArrayList<>();
    items.forEach(result::add);
    return result;
  }
}
