/*
 * Adds nothing to XdFindUserPolicy. Its companion registers it as the entity type paired with the
 * legacy AutoCreateUserPolicyImpl.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.AutoCreateUserPolicyImpl

class XdAutoCreateUserPolicy(entity: Entity) : XdFindUserPolicy(entity) {
    companion object : XdLegacyEntityType<AutoCreateUserPolicyImpl, XdAutoCreateUserPolicy>()
}
