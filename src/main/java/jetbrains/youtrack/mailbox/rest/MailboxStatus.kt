/*
 * Presents a mailbox's run state, status message and last fetch time, and lets a client start or
 * cancel processing by sending new flag values. updateFrom compares the current state with the
 * incoming entity and acts only on transitions.
 */
package jetbrains.youtrack.mailbox.rest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.mailbox.persistent.MailboxImpl

open class MailboxStatus : MpsDatabaseEntity() {
    override fun getMpsClass() : MailboxImpl =
        (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(MailboxImpl::class.java) as MailboxImpl

    open val isRunning: Boolean
        get() = mailboxLifecycle.isRunning(entity)

    open val isCanceling: Boolean
        get() = mailboxLifecycle.isCanceling(entity)

    /**
     * Read from the stored "status" property.
     */
    open val message: String? by string().by<MailboxStatus>("status")

    open val lastFetch: String?
        get() = mpsClass.getLastFetchPresentation(entity)

    override fun updateFrom(that: Entity) {
        // Starts asynchronous processing only if the client sent isRunning as true while the
        // mailbox is idle; true sent to a running mailbox does nothing.
        if (that is MailboxStatus && that.provides(MailboxStatus::isRunning) &&
                !isRunning && that.isRunning) {
            mpsClass.processAsync(entity)
        }
        // Cancels only a running mailbox that is not already canceling, and only when the client
        // sent isCanceling as true.
        if (that is MailboxStatus && that.provides(MailboxStatus::isCanceling) &&
                !isCanceling && isRunning && that.isCanceling) {
            mailboxLifecycle.cancel(entity)
        }
    }
}
