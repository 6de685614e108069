/*
 * Defines the non-customizable mailbox_user_with_no_rights notification, attached to the injected
 * mailbox group after construction. Test data is built on the given issue, which may be null. It
 * receives the recipient, a test address and that issue's project, found by mapping the entity to
 * an XdIssue.
 */
package jetbrains.youtrack.mailbox.notifications

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.main.NotificationGroup
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("mailboxBadPermissionUserNotificationCase")
class MailboxBadPermissionUserNotificationCase : MailboxFailureNotificationCase() {

    @Autowired @Qualifier("mailboxGroup") private lateinit var mailboxGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "mailbox_user_with_no_rights"
        l10n_title_id = "NotificationTemplates.Mailbox_user_not_enough_permission"
        l10n_description_id = "NotificationTemplates.Mailbox_user_not_enough_permission_description"
        parentGroup = mailboxGroup
        customizable = false
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        return createEmptyContextData(issue).apply {
            this["to"] = to
            this["fromEmail"] = TEST_EMAIL
            // When the issue is null or has no project, null is passed as the "project" value
            // instead of the key being skipped.
            this["project"] = issue?.toXd<XdIssue>()?.project?.entity
        }
    }

    /**
     * Names are the keys of empty data built without an issue, plus "to", "fromEmail" and "project".
     */
    override fun getAvailableVariables() = createEmptyContextData(null).run {
        rootMap.keys.map { it.toString() }.toMutableSet()
    }.also { it.add("to"); it.add("fromEmail"); it.add("project") }
}
