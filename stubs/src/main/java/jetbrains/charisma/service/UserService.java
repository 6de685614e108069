// Stands in for the host's user service: root is the user with login "root".
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class UserService {
  public Entity getRoot() {
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", "root")));
  }
}
