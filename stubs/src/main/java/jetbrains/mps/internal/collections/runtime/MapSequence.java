// Stands in for the host's map wrapper: changes go through to the wrapped map.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class MapSequence<K, V> extends AbstractMap<K, V> {
  private final Map<K, V> map;

  private MapSequence(Map<K, V> map) {
    this.map = map;
  }

  public static <K, V> MapSequence<K, V> fromMap(Map<K, V> map) {
    return new MapSequence<>(map);
  }

  public Set<Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  public V get(Object key) {
    return map.get(key);
  }

  public V put(K key, V value) {
    return map.put(key, value);
  }
}
