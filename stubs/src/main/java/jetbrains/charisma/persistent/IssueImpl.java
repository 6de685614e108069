// Stands in for the host's issue class: issues of a project numbered DEMO-1, DEMO-2, ..., with
// reporter, summary, description, attachments, tags, links and comments.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

public class IssueImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("Issue", this);
  }

  public static Entity constructor(Entity reporter, Entity project) {
    Entity issue = ((IssueImpl) DnqUtils.getPersistentClassInstance(null, "Issue"))._constructor("Issue");
    int number = 1;
    for (Entity other : project.getLinks("issues")) {
      number = Math.max(number, (Integer) other.getProperty("numberInProject") + 1);
    }
    issue.setProperty("numberInProject", number);
    issue.setLink("project", project);
    project.addLink("issues", issue);
    issue.setLink("reporter", reporter);
    long now = System.currentTimeMillis();
    issue.setProperty("created", now);
    issue.setProperty("updated", now);
    return issue;
  }

  /** The issue with an id like DEMO-3, or null. */
  public static Entity fromId(String id) {
    int dash = id == null ? -1 : id.lastIndexOf('-');
    if (dash < 0) {
      return null;
    }
    Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", id.substring(0, dash))));
    try {
      Integer number = Integer.valueOf(id.substring(dash + 1));
      Entity issue = project == null ? null : QueryOperations.getFirst(QueryOperations.query(project.getLinks("issues"), "Issue", new PropertyEqual("numberInProject", number)));
      return issue == null || Boolean.TRUE.equals(issue.getProperty("deleted")) ? null : issue;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public String getId(Entity issue) {
    return issue == null ? null : issue.getLink("project").getProperty("shortName") + "-" + issue.getProperty("numberInProject");
  }

  public void addAttachment(Entity attachment, Entity issue) {
    issue.addLink("attachments", attachment);
  }

  public Iterable<Entity> getAttachments(Entity issue) {
    return issue.getLinks("attachments");
  }

  /** The reporter may read the issue, and so may every user holding READ_ISSUE. */
  public boolean isAccessible(Operation operation, Entity user, Entity issue) {
    return user != null && (user.equals(issue.getLink("reporter")) || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_ISSUE, user));
  }

  public String getInternalUrl(Object context, Entity issue) {
    return "/issue/" + getId(issue);
  }
}
