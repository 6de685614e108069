/*
 * Maps the mailbox protocol enumeration to a REST entity, fetching the cached MailProtocolImpl
 * persistent class from the entity's transient store on each call.
 */
package jetbrains.youtrack.mailbox.rest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.youtrack.gaprest.db.EnumEntity
import jetbrains.youtrack.mailbox.persistent.MailProtocolImpl

open class MailProtocol : EnumEntity() {
    override fun getMpsClass(): MailProtocolImpl =
        (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(MailProtocolImpl::class.java) as MailProtocolImpl
}
