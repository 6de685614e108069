/*
 * Reports the largest allowed mailbox timeout as a singleton entity, visible to users with
 * ADMIN_READ_APP.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.mailbox.persistent.MailboxImpl

open class MailboxIntegrationLimitations:SingletonEntity(),Secured {
    /**
     * Read once when the instance is created, so a later change shows only on new instances.
     */
    val maxTimeOut: Int = MailboxImpl.getMaxTimeout()
    override fun canAccess(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    override fun canUpdate(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}
