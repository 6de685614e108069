/*
 * Wraps a stored mail protocol record so its name and default port can be read as typed
 * properties, and exposes POP, POPS, IMAP and IMAPS as constants.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.MailProtocolImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp

open class XdMailProtocol(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<MailProtocolImpl, XdMailProtocol>() {
        /**
         * Each getter reads its constant from MailProtocolImpl and converts it with toXd on every
         * access, so the companion caches no entity.
         */
        val POP: XdMailProtocol get() = MailProtocolImpl.POP.get().toXd()
        val POPS: XdMailProtocol get() = MailProtocolImpl.POPS.get().toXd()
        val IMAP: XdMailProtocol get() = MailProtocolImpl.IMAP.get().toXd()
        val IMAPS: XdMailProtocol get() = MailProtocolImpl.IMAPS.get().toXd()
    }

    val name by xdStringProp()
    val defaultPort by xdIntProp()
}
