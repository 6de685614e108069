// Stands in for the host's user import: new users get the default group's permissions.
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.security.Permission;

public class UserUtil {
  /** The login itself when free, else the login with the first number that makes it free. */
  public static String findUniqueUserLogin(String login) {
    String unique = login;
    for (int i = 1; findByLogin(unique) != null; i++) {
      unique = login + i;
    }
    return unique;
  }

  public static Entity findOrCreateAndImport(String login, String email, String password, String fullName, Object details) {
    Entity user = findByLogin(login);
    if (user == null) {
      user = UserImpl.create(login, email, fullName == null ? login : fullName, Permission.CREATE_ISSUE, Permission.CREATE_COMMENT, Permission.READ_ISSUE);
      user.setProperty("password", password);
    }
    return user;
  }

  private static Entity findByLogin(String login) {
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", login)));
  }
}
