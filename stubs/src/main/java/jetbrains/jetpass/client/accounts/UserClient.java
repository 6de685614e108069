// Stands in for the Hub client's user search: "email: X" finds the host's users with that email,
// ignoring case, as Hub does.
package jetbrains.jetpass.client.accounts;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class UserClient {
  public static Filter filter() {
    return new Filter();
  }

  /**
   * Ignores fields, so each result carries only its id; the Hub client asks the server for just
   * the selected fields.
   */
  public UserPage getUserPage(Filter filter, Partial fields) {
    List<UserJSON> users = new ArrayList<>();
    String email = filter.query.replaceFirst("^email:\\s*", "");
    for (Entity user : QueryOperations.queryGetAll("User")) {
      if (email.equalsIgnoreCase((String) user.getProperty("email"))) {
        users.add(new UserJSON(user.toIdString()));
      }
    }
    return new UserPage(users);
  }

  public static class Filter {
    private String query = "";

    public Filter query(String query) {
      this.query = query;
      return this;
    }
  }

  public static class UserPage {
    private final List<UserJSON> users;

    UserPage(List<UserJSON> users) {
      this.users = users;
    }

    public List<UserJSON> getUsers() {
      return users;
    }
  }
}
