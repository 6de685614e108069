/*
 * Snapshots an XdMailboxRule as a descriptor: the entity id becomes a string, to fills toEmail,
 * and the policy is stored as presentation text.
 */
@file:JvmName("MailboxRuleDescriptorKt")

package jetbrains.youtrack.mailbox.management

import jetbrains.youtrack.mailbox.persistence.XdMailboxRule

fun XdMailboxRule.toDescriptor(): MailboxRuleDescriptorImpl {
  return MailboxRuleDescriptorImpl(entityId.toString(), to, folder, deleteAfterFetch, newIssueCommand, newCommentCommand, this.newUserPolicyPresentation)
}
