/*
 * Allows hosted auto-unload only when every mailbox rule is disabled; with no rules at all, the
 * check returns true.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
open class MailboxHostedAutoUnloadRestrictor : HostedAutoUnloadRestrictor {
    override fun canAutoUnload(): Boolean = XdMailboxRule.all().asSequence().all { it.disabled }
}
