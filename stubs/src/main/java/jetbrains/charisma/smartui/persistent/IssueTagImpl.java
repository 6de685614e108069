// Stands in for the host's tags: a tag is owned by a user and may be on many issues.
package jetbrains.charisma.smartui.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTagImpl {
  public static Entity addTag(Entity issue, Entity user, String tagName) {
    Entity tag = QueryOperations.getFirst(QueryOperations.query(null, "IssueTag", new And(new PropertyEqual("name", tagName), new LinkEqual("owner", user))));
    if (tag == null) {
      tag = DnqUtils.getTransientStore().newEntity("IssueTag");
      tag.setProperty("name", tagName);
      tag.setLink("owner", user);
    }
    issue.addLink("tags", tag);
    return tag;
  }
}
