/*
 * Rewrites the users referenced by mail data when a user is deleted or merged into another. Each
 * handler method queries three entity types by link equality: MailRule by its maintainer link, and
 * DefaultUserPolicy and PredefinedUserPolicy by their user link. It then re-points every match one
 * entity at a time. Deletion always substitutes the shared "deletedUser" bean. Merging substitutes
 * the surviving user, unless that user is a guest, in which case "deletedUser" is used as well.
 * The handler reports a fixed priority of 10000 to the merge-handler framework.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailboxUserMergeHandler implements UserMergeHandler {
  /**
   * The "deletedUser" bean is fetched again inside each visit, so every matching entity ends up
   * linked to whatever that bean returns at that moment.
   */
  public void userDeleted(final Entity deleted, final Entity successor) {
    Sequence.fromIterable(QueryOperations.query(null, "MailRule", new LinkEqual("maintainer", deleted))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "maintainer", (Entity) ServiceLocator.getBean("deletedUser"));
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "DefaultUserPolicy", new LinkEqual("user", deleted))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "user", (Entity) ServiceLocator.getBean("deletedUser"));
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "PredefinedUserPolicy", new LinkEqual("user", deleted))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "user", (Entity) ServiceLocator.getBean("deletedUser"));
      }
    });

  }

  public void userMerged(final Entity from, final Entity into) {
    // The replacement is chosen once, before any query runs. For example, merging into a guest
    // account links the rules and policies to "deletedUser" rather than to the guest.
    final Entity target = ((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? (Entity) ServiceLocator.getBean("deletedUser") : into;
    Sequence.fromIterable(QueryOperations.query(null, "MailRule", new LinkEqual("maintainer", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "maintainer", target);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "DefaultUserPolicy", new LinkEqual("user", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "user", target);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "PredefinedUserPolicy", new LinkEqual("user", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "user", target);
      }
    });

  }

  /**
   * A constant value, read by the merge-handler framework.
   */
  public Integer priority() {
    return 10000;
  }
}
