/*
 * Defines the non-customizable mailbox_bad_command notification under the mailbox group, which
 * setup fills in after Spring has injected that group. Its context data is command-specific and
 * always starts with the header text. Test data parses a fixed wrong command against the given
 * issue. It then stores that command list, the recipient and a test address in data built without
 * an issue. The variable list takes the keys of that issue-less data and adds the three names the
 * test data sets.
 */
package jetbrains.youtrack.mailbox.notifications

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.main.NotificationGroup

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("mailboxBadCommandNotificationCase")
class MailboxBadCommandNotificationCase : MailboxFailureNotificationCase() {

    @Autowired @Qualifier("mailboxGroup") private lateinit var mailboxGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "mailbox_bad_command"
        l10n_title_id = "NotificationTemplates.Mailbox_command_failure_title"
        l10n_description_id = "NotificationTemplates.Mailbox_command_failure_descr"
        parentGroup = mailboxGroup
        customizable = false
    }

    /**
     * The "header" entry holds the localized failure header text, fetched from the localizer on
     * each call.
     */
    override fun createEmptyContextData(issue: Entity?) = MailboxBadCommandNotificationData(issue).also {
        it["header"] = header.value
    }

    override fun createTestData(issue: Entity, to: Entity): NotificationData {
        // Parsing runs against the real issue, but the resulting data is still built with a null
        // issue.
        val commandList = getCommandService().parse(TEST_WRONG_COMMAND, issue)
        return createEmptyContextData(null).apply {
            this["to"] = to
            this["commandList"] = commandList
            this["fromEmail"] = TEST_EMAIL
        }
    }

    override fun getAvailableVariables() = createEmptyContextData(null).run {
        rootMap.keys.map { it.toString() }.toMutableSet()
    }.also {
        it.add("to");
        it.add("commandList");
        it.add("fromEmail")
    }

    companion object {
        private val TEST_WRONG_COMMAND = "test wrong command"
    }
}
