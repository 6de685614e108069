/*
 * Carries a mailbox rule's settings as a serializable data value implementing
 * MailboxRuleDescriptor; entityId, deleteAfterFetch and newUserPolicy are required, while the
 * address, folder and both commands may be null.
 */
package jetbrains.youtrack.mailbox.management

import java.io.Serializable

data class MailboxRuleDescriptorImpl(override val entityId: String,
                                     override val toEmail: String?,
                                     override val folder: String?,
                                     override val deleteAfterFetch: Boolean,
                                     override val newIssueCommand: String?,
                                     override val newCommentCommand: String?,
                                     override val newUserPolicy: String) : MailboxRuleDescriptor, Serializable
