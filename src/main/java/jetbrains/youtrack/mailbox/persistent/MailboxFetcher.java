/*
 * Each outcome method hands record a status taken from the SeenMessageStatusImpl constants, plus
 * whichever of author, issue and comment apply. record finds the message's entry through
 * findMessage, or creates one and links it to the mailbox, and then overwrites its fields.
 * findRelatedMessage scans the same entries, so a reply can be matched to an earlier message by
 * its id or by one of its related ids.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Arrays;

import javax.mail.MessagingException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;

/**
 * Finds and records the seen messages of one mailbox. Each message id has one record, which holds
 * the latest outcome: recording a message again updates its record.
 */
public class MailboxFetcher {
  /**
   * Every lookup and every new record goes through this mailbox's seenMessages link, so records of
   * other mailboxes are never matched.
   */
  private final Entity mailbox;

  public MailboxFetcher(Entity mailbox) {
    this.mailbox = mailbox;
  }

  public Entity findMessage(String id) {
    // Exact match on the stored id. getFirst gives null when nothing matches, and record then
    // creates a new entry.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(mailbox, "seenMessages"), "SeenMessage", new PropertyEqual("id", id)));
  }

  /**
   * The record with this id, or the first one that lists it among its related ids.
   */
  public Entity findRelatedMessage(String relatedId) {
    // A linear scan over all of the mailbox's records; the first match in iteration order wins.
    for (Entity seenMessage : AssociationSemantics.getToMany(mailbox, "seenMessages")) {
      // The stored list begins with a space, so split yields a leading empty token, e.g. " a@x
      // b@y" gives ["", "a@x", "b@y"]. A missing list reads as the empty string.
      String relatedIds = PrimitiveAssociationSemantics.get(seenMessage, "relatedIds", String.class, "");
      // A record with no stored id fails the first test, because equals against null is false; it
      // can still match through its related ids.
      if (relatedId.equals(PrimitiveAssociationSemantics.get(seenMessage, "id", String.class, null)) || Arrays.asList(relatedIds.split(" ")).contains(relatedId)) {
        return seenMessage;
      }
    }
    return null;
  }

  public void issueCreated(FetchedMessage message, Entity issue) throws MessagingException {
    // The issue's reporter is stored as the author, and no comment is linked.
    record(message, SeenMessageStatusImpl.ISSUE_CREATED.get(), AssociationSemantics.getToOne(issue, "reporter"), issue, null);
  }

  public void commentCreated(FetchedMessage message, Entity comment) throws MessagingException {
    record(message, SeenMessageStatusImpl.COMMENT_CREATED.get(), AssociationSemantics.getToOne(comment, "author"), AssociationSemantics.getToOne(comment, "issue"), comment);
  }

  public void commandFailed(FetchedMessage message, String command) throws MessagingException {
    // The command text is not stored. The nulls clear any author, issue or comment left by an
    // earlier outcome of the same message.
    record(message, SeenMessageStatusImpl.COMMAND_FAILED.get(), null, null, null);
  }

  public void commandFailed(FetchedMessage message, String command, Entity issue) throws MessagingException {
    // The same as above, except that the issue the command ran on stays linked.
    record(message, SeenMessageStatusImpl.COMMAND_FAILED.get(), null, issue, null);
  }

  public void autoReply(FetchedMessage message, Entity issue) throws MessagingException {
    record(message, SeenMessageStatusImpl.AUTO_REPLY_ATTACHED.get(), null, issue, null);
  }

  public void youtrackNotification(FetchedMessage message, Entity issue) throws MessagingException {
    record(message, SeenMessageStatusImpl.YOUTRACK_NOTIFICATION.get(), null, issue, null);
  }

  public void filteredMessage(FetchedMessage message) throws MessagingException {
    record(message, SeenMessageStatusImpl.FILTERED_MESSAGE.get(), null, null, null);
  }

  public void invalidEmailFormat(FetchedMessage message) throws MessagingException {
    record(message, SeenMessageStatusImpl.INVALID_EMAIL_FORMAT.get(), null, null, null);
  }

  public void unresolvedUser(FetchedMessage message) throws MessagingException {
    record(message, SeenMessageStatusImpl.UNRESOLVED_USER.get(), null, null, null);
  }

  public void fromBannedUser(FetchedMessage message, Entity author) throws MessagingException {
    // Only the author's login ends up in the record.
    record(message, SeenMessageStatusImpl.BANNED_USER.get(), author, null, null);
  }

  public void noPermissionsUser(FetchedMessage message, Entity author) throws MessagingException {
    record(message, SeenMessageStatusImpl.NO_PERMISSIONS_USER.get(), author, null, null);
  }

  /**
   * A new record keeps the message's related ids as a space-separated list with a leading space.
   * The sender is left out when the From header cannot be read.
   */
  private void record(FetchedMessage message, Entity status, Entity author, Entity issue, Entity comment) throws MessagingException {
    // Looking up before creating keeps one record per message id within this mailbox.
    Entity seenMessage = findMessage(message.getId());
    if (seenMessage == null) {
      seenMessage = SeenMessageImpl.constructor();
      PrimitiveAssociationSemantics.set(seenMessage, "id", message.getId(), String.class);
      String relatedIds = IterableUtils.join(message.getRelatedIds(), " ");
      // An empty list is stored as null rather than as an empty string; e.g. [a@x, b@y] becomes "
      // a@x b@y".
      PrimitiveAssociationSemantics.set(seenMessage, "relatedIds", relatedIds.length() == 0 ? null : " " + relatedIds, String.class);
      // Related ids are written only when the record is created; later calls for the same message
      // keep them as first stored.
      mailbox.addLink("seenMessages", seenMessage);
    }
    // Every field from here on is rewritten on each call, nulls included, so earlier links are
    // dropped when the new outcome has none.
    PrimitiveAssociationSemantics.set(seenMessage, "recieveDate", message.getRecievedDate(), Long.class);
    String fromEmail;
    try {
      fromEmail = message.getFromEmail();
    } catch (MessagingException e) {
      fromEmail = null;
    }
    PrimitiveAssociationSemantics.set(seenMessage, "fromEmail", fromEmail, String.class);
    // Stores a login rather than a link to the user; SeenMessageImpl.getUser finds the user again
    // by this login.
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.get(author, "login", String.class, null), String.class);
    DirectedAssociationSemantics.setToOne(seenMessage, "status", status);
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", issue);
    DirectedAssociationSemantics.setToOne(seenMessage, "comment", comment);
  }
}
