/*
 * Persists a predefined-user policy as an XdFromPolicy subtype, bound through its companion to the
 * legacy PredefinedUserPolicyImpl type.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.PredefinedUserPolicyImpl

class XdPredefinedUserPolicy(entity: Entity) : XdFromPolicy(entity) {

    companion object : XdLegacyEntityType<PredefinedUserPolicyImpl, XdPredefinedUserPolicy>()
}
