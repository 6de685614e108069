/*
 * Registers the notification case for issues created from a mailbox and supplies data to preview
 * it. After Spring injects the mailbox group, setup assigns the name, the localization keys and
 * that group as the parent. createTestData only delegates to the base class's fillWithTestData.
 * getAvailableVariables names the same six keys plus those of an empty context.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.main.NotificationGroup

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

import javax.annotation.PostConstruct

@Service("mailboxSubmittedIssueNotificationCase")
class MailboxSubmittedIssueNotificationCase : MailboxSubmittedNotificationCase() {
    @Autowired @Qualifier("mailboxGroup")
    private lateinit var mailboxGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "mailbox_submitted_issue"
        l10n_title_id = "NotificationTemplates.Mailbox_issue_title"
        l10n_description_id = "NotificationTemplates.Mailbox_issue_descr"
        // Assigned inside the @PostConstruct method because mailboxGroup is injected only after
        // the object is constructed.
        parentGroup = mailboxGroup
    }

    /**
     * A null issue raises IllegalArgumentException. Unlike the comment case, an issue with no
     * comments is accepted.
     */
    override fun createTestData(issue: Entity?, to: Entity): NotificationData = issue?.let {
        val testNotificationData = createEmptyContextData(issue)
        testNotificationData.fillWithTestData(issue, to)
        testNotificationData
    } ?: throw IllegalArgumentException("Test issue is undefined")


    override fun getAvailableVariables(): Set<String> {
            // Keys from a context with no issue are converted with toString and merged with the
            // six test names; any overlap counts once because the result is a set.
            val set = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
            set += "to"
            set += "issue"
            set += "newUser"
            set += "password"
            set += "inReplyToMessageText"
            set += "ruleMaintainer"
            return set
        }
}
