/*
 * Reacts to updates of the stored mailbox settings. When the cron expression differs from its
 * previous value, ignoring surrounding whitespace, it asks the fetch scheduler to reschedule. It
 * also records the new expression in both the security log and the general log.
 */
package jetbrains.youtrack.mailbox.persistence.listeners

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings
import jetbrains.youtrack.mailbox.scheduling.MailboxFetchEmailsScheduling
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import kotlinx.dnq.util.hasChanges
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class MailboxSettingsListener : LocalXdListener<XdMailboxSettings>() {
    @Autowired
    lateinit var mailboxFetchScheduling: MailboxFetchEmailsScheduling

    companion object : KSecurityLogging()

    override fun updatedSync(old: XdMailboxSettings, current: XdMailboxSettings) {

        if (old.hasChanges(XdMailboxSettings::cronExpression)) {
            val oldValue = old.cronExpression
            val newValue = current.cronExpression
            // Whitespace-only edits compare equal after trim, so no reschedule or log entry
            // happens. For example, "0 0/5 * * * ?" becoming " 0 0/5 * * * ? " is treated as
            // unchanged.
            if (oldValue!!.trim() != newValue!!.trim()) {
                mailboxFetchScheduling.reschedule()
                securityLogger.info { "Mailbox cron expression changed to: $newValue" }
                logger.info { "[Settings] Mailbox cron expression changed to:  $newValue" }
            }
        }
    }
}
