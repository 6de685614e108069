/*
 * A local cron job fetches mail for configured mailboxes. Its schedule comes from the mailbox
 * settings' cron expression, read in a transaction. It is not scheduled while mailbox integration
 * is disabled. Each run processes every mailbox whose nextFetchIsAllowed is true.
 */
package jetbrains.youtrack.mailbox.scheduling

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.charisma.scheduling.LocalScheduling
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings
import jetbrains.youtrack.mailbox.persistent.MailboxImpl

import kotlinx.dnq.query.asSequence

import org.springframework.stereotype.Service

@Service
@LocalScoped
class MailboxFetchEmailsScheduling : LocalCronScheduling() {

    override val cron: String
        get() {
            return DnqUtils.getTransientStore().transactional {
                XdMailboxSettings.get().cronExpression
            }
        }

    override fun shouldSchedule(): Boolean {
        return !MailboxImpl.DISABLE_MAILBOX_INTEGRATION
    }

    override fun execute() {
        // Each mailbox is processed on its own. Any Throwable is logged with the mailbox URL, and
        // the loop continues with the remaining mailboxes.
        XdMailbox.all().asSequence().filter { m -> m.nextFetchIsAllowed }.forEach { m ->
            try {
                m.process()
            } catch (e: Throwable) {
                LocalScheduling.logger.error(e) { "Error while processing MailServer [${m.url}]" }
            }
        }
    }
}
