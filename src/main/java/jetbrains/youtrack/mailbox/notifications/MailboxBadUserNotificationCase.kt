/*
 * Defines the non-customizable mailbox_bad_user notification, attached after construction to the
 * injected mailbox group and titled by the user-failure localization keys. Test data uses the
 * given issue, which may be null, together with the recipient and a test address. The variable
 * list adds "to" and "fromEmail" to the keys of empty data built without an issue. The class is
 * open, so a subclass inherits this setup.
 */
package jetbrains.youtrack.mailbox.notifications

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.main.NotificationGroup

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("mailboxBadUserNotificationCase")
open class MailboxBadUserNotificationCase : MailboxFailureNotificationCase() {

    @Autowired @Qualifier("mailboxGroup") private lateinit var mailboxGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "mailbox_bad_user"
        l10n_title_id = "NotificationTemplates.Mailbox_user_failure_title"
        l10n_description_id = "NotificationTemplates.Mailbox_user_failure_descr"
        parentGroup = mailboxGroup
        customizable = false
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        return createEmptyContextData(issue).apply {
            this["to"] = to
            this["fromEmail"] = TEST_EMAIL
        }
    }

    override fun getAvailableVariables() = createEmptyContextData(null).run {
        rootMap.keys.map { it.toString() }.toMutableSet()
    }.also { it.add("to"); it.add("fromEmail") }
}
