// Stands in for the host's comment class.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueCommentImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueComment", this);
  }

  public static Entity constructor(String text, Entity author, Entity issue) {
    Entity comment = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, "IssueComment"))._constructor("IssueComment");
    comment.setProperty("text", text);
    comment.setLink("author", author);
    comment.setLink("issue", issue);
    issue.addLink("comments", comment);
    comment.setProperty("created", System.currentTimeMillis());
    return comment;
  }

  public void addAttachment(Entity attachment, Entity comment) {
    comment.addLink("attachments", attachment);
  }

  public String getUrl(Entity comment) {
    Entity issue = comment.getLink("issue");
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getInternalUrl(null, issue) + "#comment=" + comment.toIdString();
  }
}
