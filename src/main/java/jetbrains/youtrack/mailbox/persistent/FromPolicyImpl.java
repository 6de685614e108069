package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * How a rule finds the author of a message. Each policy type answers with its own class.
 */
public class FromPolicyImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "FromPolicy";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Returns the author, or null when none is found, and the password of a user created for it.
   */
  public Tuples._2<Entity, String> resolveUser(String name, String email, Entity policy) {
    throw new UnsupportedOperationException("Abstract method called.");
  }
}
