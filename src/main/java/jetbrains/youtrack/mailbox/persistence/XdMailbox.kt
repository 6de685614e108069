/*
 * Describes one mail account to fetch from: connection settings, a required protocol link, fetch
 * timestamps, child rules and linked seen messages. Building the URL, processing and the
 * fetch-allowed check are all handed to mpsType along with the underlying entity.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.MailboxImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

open class XdMailbox(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<MailboxImpl, XdMailbox>() {
        override fun new(init: XdMailbox.() -> Unit): XdMailbox
                = super.new {
            // These defaults are set before the caller's init runs, so init can override any of
            // them. If init changes only the protocol, port keeps the POP default rather than the
            // new protocol's default.
            protocol = XdMailProtocol.POP
            port = protocol.defaultPort
            connectionTimeOut = 30
            socketTimeOut = 30
            init()
        }
    }

    var host by xdRequiredStringProp()

    var port by xdIntProp()

    var login by xdRequiredStringProp()

    var password by xdStringProp()

    var protocol by xdLink1(XdMailProtocol)

    var connectionTimeOut by xdIntProp()

    var socketTimeOut by xdIntProp()

    var lastFetchStart by xdLongProp("lastFetchStart")

    // stored under the legacy property name "lastFetch"
    var lastFetchFinish by xdLongProp("lastFetch")

    //rules
    val rules by xdChildren0_N(XdMailboxRule::mailbox)

    //seen msgs
    val seenMessages by xdLink0_N<XdMailbox, XdSeenMessage>(XdSeenMessage, onTargetDelete = OnDeletePolicy.CLEAR)

    val url: String
        get() = mpsType.getUrl(entity)

    fun processAsync() = mpsType.processAsync(entity)

    fun process() = mpsType.process(entity)

    fun process(fetchCount: Int) = mpsType.process(fetchCount, entity)

    val nextFetchIsAllowed
        get() = mpsType.nextFetchIsAllowed(entity)
}
