package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A record of one fetched message. It keeps the author's login, not a link to the user.
 */
public class SeenMessageImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SeenMessage";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The user with the recorded login, or null without one.
   */
  public Entity getUser(Entity seenMessage) {
    String login = PrimitiveAssociationSemantics.get(seenMessage, "userLogin", String.class, null);
    return login == null ? null : QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", login)));
  }

  public static Entity constructor() {
    return ((SeenMessageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
