// Stands in for the host's list wrapper: changes go through to the wrapped list.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListSequence<T> extends AbstractList<T> {
  private final List<T> list;

  private ListSequence(List<T> list) {
    this.list = list;
  }

  public static <T> ListSequence<T> fromList(List<T> list) {
    return new ListSequence<>(list);
  }

  public T get(int index) {
    return list.get(index);
  }

  public int size() {
    return list.size();
  }

  public T set(int index, T element) {
    return list.set(index, element);
  }

  public void add(int index, T element) {
    list.add(index, element);
  }

  public T remove(int index) {
    return list.remove(index);
  }

  public T addElement(T element) {
    list.add(element);
    return element;
  }

  public boolean isNotEmpty() {
    return !list.isEmpty();
  }

  public T last() {
    return list.get(list.size() - 1);
  }

  public T removeLastElement() {
    return list.remove(list.size() - 1);
  }

  public Iterable<T> reversedList() {
    List<T> copy = new ArrayList<>(list);
    Collections.reverse(copy);
    return copy;
  }
}
