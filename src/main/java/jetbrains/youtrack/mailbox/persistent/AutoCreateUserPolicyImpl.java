/*
 * Resolves a mail sender that matched no existing user by creating an account from the email
 * address. FindUserPolicyImpl.resolveUser calls resolveUnknownUser only after both the local and
 * the Ring lookups miss. The generated password is returned with the user as a pair so the caller
 * has it. When the Ring configuration is read-only, no account is created and the user slot of the
 * pair stays null. run stores this instance under its entity type, and the static constructor
 * looks it up by the same type name.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.user.PasswordGenerator;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AutoCreateUserPolicyImpl extends FindUserPolicyImpl  {
  private static String __ENTITY_TYPE__ = "AutoCreateUserPolicy";
  public static String PRESENTATION = "SENDER_OR_NEW_USER";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  @NotNull
  public Tuples._2<Entity, String> resolveUnknownUser(String name, String email, final Entity entity) {
    // create a new user for an unknown sender email
    final String password = PasswordGenerator.generate();
    // Stays null when the configuration is read-only; the password is still returned beside it.
    Entity user = null;

    RingConfig config = ((RingConfig) ServiceLocator.getBean("ringConfig"));
    if (!config.isReadOnly()) {
      // The login is the part of the address before '@', so "dev@host" yields "dev".
      final String login = StringUtils.substring(email, 0, email.indexOf('@'));
      final String userLogin = UserUtil.findUniqueUserLogin(login);
      user = UserUtil.findOrCreateAndImport(userLogin, email, password, name, null);
      // The statistics counters rise only for a user that this call created, not for one that
      // findOrCreateAndImport found. A new user who is banned also increments a second counter.
      if (EntityOperations.isNew(user)) {
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("autocreatedReporter"));
        if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user)) {
          ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("createdBannedUser"));
        }
      }
      // Flushes the current transient session so that the new or imported user is stored before
      // the pair is returned.
      DnqUtils.getCurrentTransientSession().flush();
    }
    return MultiTuple.<Entity,String>from(user, password);
  }

  public static Entity constructor() {
    return ((AutoCreateUserPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
