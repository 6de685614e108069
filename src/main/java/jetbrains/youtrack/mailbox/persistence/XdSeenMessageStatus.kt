/*
 * Models a seen-message outcome status as an open persistent entity. Its fixed instances are
 * reached through companion getters, each wrapping the matching SeenMessageStatusImpl instance as
 * an XdSeenMessageStatus.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.SeenMessageStatusImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

open class XdSeenMessageStatus(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<SeenMessageStatusImpl, XdSeenMessageStatus>() {
        /**
         * Each getter is computed on every access: it calls get() on the legacy constant and
         * converts the result with toXd(), so no instance is cached here.
         */
        val INVALID_EMAIL_FORMAT: XdSeenMessageStatus get() = SeenMessageStatusImpl.INVALID_EMAIL_FORMAT.get().toXd()
        val BANNED_USER: XdSeenMessageStatus  get() = SeenMessageStatusImpl.BANNED_USER.get().toXd()
        val UNRESOLVED_USER: XdSeenMessageStatus  get() = SeenMessageStatusImpl.UNRESOLVED_USER.get().toXd()
        val NO_PERMISSIONS_USER: XdSeenMessageStatus  get() = SeenMessageStatusImpl.NO_PERMISSIONS_USER.get().toXd()
        val YOUTRACK_NOTIFICATION: XdSeenMessageStatus  get() = SeenMessageStatusImpl.YOUTRACK_NOTIFICATION.get().toXd()
        val COMMAND_FAILED: XdSeenMessageStatus  get() = SeenMessageStatusImpl.COMMAND_FAILED.get().toXd()
        val COMMENT_CREATED: XdSeenMessageStatus  get() = SeenMessageStatusImpl.COMMENT_CREATED.get().toXd()
        val ISSUE_CREATED: XdSeenMessageStatus  get() = SeenMessageStatusImpl.ISSUE_CREATED.get().toXd()
        val FILTERED_MESSAGE: XdSeenMessageStatus  get() = SeenMessageStatusImpl.FILTERED_MESSAGE.get().toXd()
        val AUTO_REPLY_ATTACHED: XdSeenMessageStatus  get() = SeenMessageStatusImpl.AUTO_REPLY_ATTACHED.get().toXd()
    }

    /**
     * Presentation text is delegated to mpsType for the underlying entity rather than stored as a
     * property.
     */
    val presentation: String get() = mpsType.getPresentation(entity)

    /**
     * These properties are declared val, so this class exposes them read-only; their values are
     * read from the stored entity.
     */
    val localizationId by xdStringProp()
    val error by xdBooleanProp()
    val retry by xdBooleanProp()

}
