/*
 * Persistent class whose resolveUser ignores the name and email and returns the user linked to the
 * policy, paired with a null password. It overrides FromPolicyImpl.resolveUser, which otherwise
 * throws. run registers this instance, and the static constructor builds new policy entities
 * through that instance and links the given user.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Every message is authored by the policy's user, whoever sent it.
 */
public class PredefinedUserPolicyImpl extends FromPolicyImpl {
  private static String __ENTITY_TYPE__ = "PredefinedUserPolicy";
  public static String PRESENTATION = "PREDEFINED_USER";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public Tuples._2<Entity, String> resolveUser(String name, String email, Entity policy) {
    // The password is null because no user is ever created here.
    return MultiTuple.<Entity,String>from(AssociationSemantics.getToOne(policy, "user"), null);
  }

  public static Entity constructor(Entity user) {
    // Relies on the instance that run registered under this entity type.
    Entity entity = ((PredefinedUserPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }
}
