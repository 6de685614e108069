/*
 * Read-only settings of a mailbox rule; four of the seven properties may be null.
 */
package jetbrains.youtrack.mailbox.management

interface MailboxRuleDescriptor {
  val entityId: String
  val toEmail: String?
  val folder: String?
  val deleteAfterFetch: Boolean
  val newIssueCommand: String?
  val newCommentCommand: String?
  val newUserPolicy: String
}
