/*
 * A persistent class whose resolveUnknownUser ignores the sender's name and email and returns the
 * user linked to the given policy entity, with a null password. run registers this instance under
 * the entity type. The static constructor builds new policy entities through that registered
 * instance and links the given user to them.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A known sender is the author; any other message is authored by the policy's user.
 */
public class DefaultUserPolicyImpl extends FindUserPolicyImpl {
  private static String __ENTITY_TYPE__ = "DefaultUserPolicy";
  public static String PRESENTATION = "SENDER_OR_DEFAULT_USER";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public Tuples._2<Entity, String> resolveUnknownUser(String name, String email, Entity entity) {
    // The second element stays null because no user is created for an unknown sender.
    return MultiTuple.<Entity,String>from(AssociationSemantics.getToOne(entity, "user"), null);
  }

  public static Entity constructor(Entity user) {
    // Goes through the instance that run registered, so run must have been called first.
    Entity entity = ((DefaultUserPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }
}
