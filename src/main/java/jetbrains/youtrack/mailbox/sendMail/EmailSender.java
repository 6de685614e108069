/*
 * Mail-sending contract. sendMail delivers one message, optionally tied to an issue, with a
 * nullable sender name and cc. sendAdminMail tells a user about the mail limit and when the next
 * counter restart happens.
 */
package jetbrains.youtrack.mailbox.sendMail;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.Nullable;

public interface EmailSender {
  void sendMail(@Nullable Entity relatedIssueEntity, @Nullable String fromName, String from, String to, @Nullable String cc, String subject, String body);

  void sendAdminMail(String fromUser, String from, Entity toUser, int mailLimit, Long nextCounterRestart);
}
