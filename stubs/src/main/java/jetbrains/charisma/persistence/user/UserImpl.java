// Stands in for the host's user class: login, email, full name, banned and guest flags, and a
// set of permission names; an admin holds all.
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Arrays;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class UserImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("User", this);
  }

  public static Entity create(String login, String email, String fullName, Permission... permissions) {
    Entity user = ((UserImpl) DnqUtils.getPersistentClassInstance(null, "User"))._constructor("User");
    user.setProperty("login", login);
    user.setProperty("email", email);
    user.setProperty("fullName", fullName);
    user.setProperty("permissions", String.join(",", Arrays.stream(permissions).map(Enum::name).toArray(String[]::new)));
    return user;
  }

  public boolean isBanned(Entity user) {
    return Boolean.TRUE.equals(user.getProperty("banned"));
  }

  public boolean isGuest(Entity user) {
    return Boolean.TRUE.equals(user.getProperty("guest"));
  }

  public boolean hasPermission(Permission permission, Entity user) {
    if (user == null) {
      return false;
    }
    String held = (String) user.getProperty("permissions");
    return Boolean.TRUE.equals(user.getProperty("admin")) || held != null && Arrays.asList(held.split(",")).contains(permission.name());
  }

  public boolean hasPermission(Permission permission, Entity project, Entity user) {
    return hasPermission(permission, user);
  }

  public static Iterable<Entity> all() {
    return QueryOperations.queryGetAll("User");
  }
}
