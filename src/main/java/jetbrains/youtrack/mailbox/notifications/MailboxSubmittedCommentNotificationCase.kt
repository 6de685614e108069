/*
 * Registers a notification case for comments that arrived by mailbox and builds sample data to
 * preview it. Once Spring has injected the mailbox group, setup fills in the case's name,
 * localization keys and parent group. createTestData first applies the shared fillWithTestData
 * from the base class. It then adds the last comment on the issue that the logged-in user may
 * read. getAvailableVariables lists those same keys plus the keys of an empty context.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.main.NotificationGroup
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

import javax.annotation.PostConstruct

@Service("mailboxSubmittedCommentNotificationCase")
class MailboxSubmittedCommentNotificationCase : MailboxSubmittedNotificationCase() {
    @Autowired @Qualifier("mailboxGroup")
    private lateinit var mailboxGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "mailbox_submitted_comment"
        l10n_title_id = "NotificationTemplates.Mailbox_comment_title"
        l10n_description_id = "NotificationTemplates.Mailbox_comment_descr"
        // This runs in the @PostConstruct method because the lateinit mailboxGroup is injected
        // only after construction, so reading it any earlier would throw.
        parentGroup = mailboxGroup
    }

    /**
     * Throws IllegalArgumentException when the issue is null, and also when no comment on it is
     * readable by the logged-in user.
     */
    override fun createTestData(issue: Entity?, to: Entity): NotificationData = issue?.toXd<XdIssue>()?.let {
        val testNotificationData = createEmptyContextData(issue)
        testNotificationData.fillWithTestData(issue, to)
        // last comment the current user is allowed to read
        val comment = it.comments.asSequence().fold(null as XdIssueComment?) { last, comment ->
            if (comment.isAccessible(Operation.READ, loggedInUser.toXd<XdUser>())) comment else last
        }
        // The fold replaces its result with each readable comment in sequence order. With comments
        // A (readable), B (hidden) and C (readable), it yields C. If none is readable, it stays
        // null and the throw fires.
        comment?.let {
            // Stores the underlying entity rather than the Xd wrapper.
            testNotificationData.set("comment", it.entity)
        } ?: throw IllegalArgumentException("Test issue has no comments")

        testNotificationData
    } ?: throw IllegalArgumentException("Test issue is undefined")


    override fun getAvailableVariables(): Set<String> {
            // Starts from the keys of a context built with no issue, converted to strings. Names
            // added below that are already present count only once, since this is a set.
            val set = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
            set += "to"
            set += "issue"
            set += "newUser"
            set += "password"
            set += "inReplyToMessageText"
            set += "ruleMaintainer"
            // This is the one name beyond the issue case's list, and it matches the extra value
            // set in createTestData.
            set += "comment"
            return set
        }
}
