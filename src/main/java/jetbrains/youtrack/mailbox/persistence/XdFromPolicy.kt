/*
 * Abstract base entity for every from-policy entity. xdParent ties mailMapping to the fromPolicy
 * child link of XdMailboxRule, so each policy exists as the child of one rule.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.FromPolicyImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdParent

abstract class XdFromPolicy(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<FromPolicyImpl, XdFromPolicy>()

    var mailMapping: XdMailboxRule by xdParent(XdMailboxRule::fromPolicy)
}
