// Stands in for the host's queries over the in-memory store.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Works eagerly: query copies matches into a list, filtering by type and condition, and sorts only
 * when the condition is a SortByProperty; skip and take also copy.
 */
public class QueryOperations {
  /** Entities of the type from the source (all stored ones when null) that meet the condition. */
  public static Iterable<Entity> query(Iterable<Entity> source, String entityType, NodeBase condition) {
    List<Entity> result = new ArrayList<>();
    for (Entity entity : source == null ? queryGetAll(entityType) : source) {
      if (DnqUtils._instanceOf(entity, entityType) && condition.matches(entity)) {
        result.add(entity);
      }
    }
    if (condition instanceof SortByProperty) {
      result.sort(((SortByProperty) condition).comparator());
    }
    return result;
  }

  public static Iterable<Entity> queryGetAll(String entityType) {
    return DnqUtils.getTransientStore().getAll(entityType);
  }

  public static Entity getFirst(Iterable<Entity> source) {
    Iterator<Entity> it = source.iterator();
    return it.hasNext() ? it.next() : null;
  }

  public static boolean isEmpty(Iterable<Entity> source) {
    return source == null || !source.iterator().hasNext();
  }

  public static int getSize(Iterable<Entity> source) {
    int size = 0;
    for (Entity ignored : source) {
      size++;
    }
    return size;
  }

  public static <T> Iterable<T> skip(Iterable<T> source, int count) {
    List<T> result = new ArrayList<>();
    int index = 0;
    for (T item : source) {
      if (index++ >= count) {
        result.add(item);
      }
    }
    return result;
  }

  public static <T> Iterable<T> take(Iterable<T> source, int count) {
    List<T> result = new ArrayList<>();
    for (T item : source) {
      if (result.size() >= count) {
        break;
      }
      result.add(item);
    }
    return result;
  }
}
