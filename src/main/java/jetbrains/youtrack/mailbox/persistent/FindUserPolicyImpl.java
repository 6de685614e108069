/*
 * Resolves the sender of an incoming mail to a user entity. It first looks for an exact email
 * match in the local store and then, when Ring is enabled, searches Ring for that email and maps
 * the first hit's id to a local user. When both fail it delegates to resolveUnknownUser, which
 * throws here and is overridden by subclasses such as AutoCreateUserPolicyImpl. Results are a pair
 * of user and password, and a found user always gets a null password. run registers the instance
 * under its entity type so that constructor can find it.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.HubUuidResolver;
import jetbrains.youtrack.api.ring.RingAPI;
import jetbrains.youtrack.api.ring.RingConfig;

import org.jetbrains.annotations.NotNull;

public class FindUserPolicyImpl extends FromPolicyImpl  {
  private static String __ENTITY_TYPE__ = "FindUserPolicy";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  public Tuples._2<Entity, String> resolveUser(final String name, final String email, final Entity entity) {
    // getFirst gives null when no user has this email; if several do, the first match wins.
    Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", email)));
    // Ring is queried only after a local miss, so an email known locally never triggers a remote
    // call.
    if (EntityOperations.equals(user, null) && ((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled()) {
      UserClient userClient = ((RingAPI) ServiceLocator.getBean("ringApi")).getRingClient().getUserClient();
      // The filter has the form "email: <address>", and only the ID field of each Ring user is
      // requested.
      List<UserJSON> backendUsers = userClient.getUserPage(UserClient.filter().query("email: " + email), Partial.user(Partial.User.ID)).getUsers();
      if (!backendUsers.isEmpty()) {
        // Only the first Ring match is used, and it is turned into a local entity through its Ring
        // id.
        user = ((HubUuidResolver) ServiceLocator.getBean("hubUuidResolver")).resolveUser(backendUsers.get(0).getId());
      }
    }
    Tuples._2<Entity, String> value;
    if (EntityOperations.equals(user, null)) {
      value = resolveUnknownUser(name, email, entity);
    } else {
      // The null password marks the user as existing rather than freshly created.
      value = MultiTuple.<Entity,String>from(user, null);
    }
    return value;
  }

  /**
   * The base policy has no fallback for unknown senders, so reaching this without an override
   * always throws: NullPointerException for a null entity, otherwise
   * UnsupportedOperationException.
   */
  @NotNull
  public Tuples._2<Entity, String> resolveUnknownUser(final String name, final String email, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
        throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
        throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public static Entity constructor() {
    return ((FindUserPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
