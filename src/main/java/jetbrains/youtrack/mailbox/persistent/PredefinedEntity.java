package jetbrains.youtrack.mailbox.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One stored entity of an enum-like type, found by the value of its key property. It is created
 * with its other properties when its persistent class registers.
 */
public class PredefinedEntity {
  private final String type;
  private final String key;
  private final Object[] properties;

  /**
   * properties holds name and value pairs, the key property first.
   */
  PredefinedEntity(String type, Object... properties) {
    this.type = type;
    this.key = (String) properties[0];
    this.properties = properties;
  }

  public Entity get() {
    return QueryOperations.getFirst(QueryOperations.query(null, type, new PropertyEqual(key, properties[1])));
  }

  static void createAll(final PredefinedEntity... constants) {
    DnqUtils.getTransientStore().transactional(session -> {
      for (PredefinedEntity constant : constants) {
        if (constant.get() == null) {
          Entity entity = DnqUtils.getTransientStore().newEntity(constant.type);
          for (int i = 0; i < constant.properties.length; i += 2) {
            entity.setProperty((String) constant.properties[i], constant.properties[i + 1]);
          }
        }
      }
      return null;
    });
  }
}
