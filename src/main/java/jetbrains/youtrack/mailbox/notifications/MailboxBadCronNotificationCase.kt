/*
 * Defines the non-customizable mailbox_bad_cron notification under the mailbox group, which setup
 * assigns after Spring has injected it. Test data holds the recipient and the minimum interval
 * between cron jobs for hosted instances. The variable list adds those two names to the keys of
 * empty data built without an issue.
 */
package jetbrains.youtrack.mailbox.notifications

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.main.NotificationGroup

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("mailboxBadCronNotificationCase")
class MailboxBadCronNotificationCase : MailboxFailureNotificationCase() {

    @Autowired @Qualifier("mailboxGroup") private lateinit var mailboxGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "mailbox_bad_cron"
        l10n_title_id = "NotificationTemplates.Mailbox_cron_failure_title"
        l10n_description_id = "NotificationTemplates.Mailbox_cron_failure_descr"
        parentGroup = mailboxGroup
        customizable = false
    }

    override fun createTestData(issue: Entity, to: Entity): NotificationData {
        // The interval is divided by 60, so a returned value of 300 gives 5.
        val interval = SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack() / 60;
        return createEmptyContextData(null).apply {
            this["to"] = to
            this["minFetchingInterval"] = interval
        }
    }

    override fun getAvailableVariables() = createEmptyContextData(null).run {
        rootMap.keys.map { it.toString() }.toMutableSet()
    }.also { it.add("to"); it.add("minFetchingInterval") }
}
