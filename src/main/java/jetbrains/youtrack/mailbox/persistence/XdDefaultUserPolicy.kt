/*
 * An XdFindUserPolicy entity that adds one link to a user. Its companion pairs it with the legacy
 * DefaultUserPolicyImpl type.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.DefaultUserPolicyImpl
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.xdLink1

class XdDefaultUserPolicy(entity: Entity) : XdFindUserPolicy(entity) {
    companion object : XdLegacyEntityType<DefaultUserPolicyImpl, XdDefaultUserPolicy>()

    /**
     * xdLink1 makes this link required, so exactly one XdUser must be set.
     */
    var user by xdLink1(XdUser)
}
