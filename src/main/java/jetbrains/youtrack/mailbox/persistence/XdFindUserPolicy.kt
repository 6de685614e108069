/*
 * Abstract layer between XdFromPolicy and the two user-policy entities, with no fields of its own.
 * Its companion pairs it with the legacy FindUserPolicyImpl.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.FindUserPolicyImpl

abstract class XdFindUserPolicy(entity: Entity) : XdFromPolicy(entity) {
    companion object : XdLegacyEntityType<FindUserPolicyImpl, XdFindUserPolicy>()
}
