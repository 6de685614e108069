/*
 * Exposes a mail account stored as a database entity as a REST resource, with each property
 * delegated to a field, link or child collection of that entity. updateFrom copies incoming values
 * onto the entity in three groups: scalar properties, then the linked protocol and SSL key, then
 * the nested status view. Reads need the ADMIN_READ_APP permission and updates need
 * ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.mailbox.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.update
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.resource.ChildLinkSequenceResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.mailbox.persistent.MailboxImpl

public open class Mailbox : MpsDatabaseEntity(), Secured {

    /**
     * The entity's store must be a TransientEntityStoreImpl, or the cast throws; the result is the
     * store's cached MailboxImpl instance rather than a new one.
     */
    override fun getMpsClass(): MailboxImpl = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(MailboxImpl::class.java) as MailboxImpl

    public var login: String? by string(this)
    /**
     * Write-only over JSON: the ignored getter keeps the password out of responses, while the
     * setter still accepts it from request bodies.
     */
    @get:JsonIgnore
    @set:JsonProperty
    public var password: String? by string(this)
    public var host: String? by string(this)
    public var protocol: MailProtocol? by directed_enum(this, MailProtocol::class)
    public var exchangeCompatibilityMode: Boolean by boolean(this)
    public var port: Int by integer(this)
    public var sslKey: StorageEntry? by directed(this, StorageEntry::class)
    public var socketTimeOut: Int by integer(this)
    public var connectionTimeOut: Int by integer(this)
    public var rules: Collection<MailRule> by child_many(this, MailRule::class, MailRule::mailbox).resource(ChildLinkSequenceResourceFactory())
    /**
     * Wraps this same entity as a MailboxStatus, so status fields read and write this mailbox's
     * data.
     */
    public open val status: MailboxStatus
        get() = XodusDatabase.wrap(MailboxStatus::class.java, entity)

    /**
     * Fetched from the persistent class on every read, passing 100 and this entity; nothing is
     * cached here.
     */
    public open val folders: Iterable<String>
        get() = mpsClass.getFolders(100, entity)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        val simpleProps = listOf(Mailbox::login, Mailbox::password, Mailbox::host, Mailbox::port, Mailbox::exchangeCompatibilityMode, Mailbox::socketTimeOut, Mailbox::connectionTimeOut)
        simpleProps.forEach { prop ->
            apply(that, prop)
        }
        applyLink(that, Mailbox::protocol)
        applyLink(that, Mailbox::sslKey)
        update(that, Mailbox::status)
    }


    override fun canAccess() = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}
