/*
 * Records a seen mail message as a persistent entity: a required id plus optional related ids,
 * receive time, sender address, user login, issue, comment and status.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.SeenMessageImpl
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdSeenMessage(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<SeenMessageImpl, XdSeenMessage>()

    /**
     * Only id is required; every other property here may stay unset.
     */
    var id by xdRequiredStringProp()
    var relatedIds by xdStringProp()
    var recieveDate by xdLongProp()
    var fromEmail by xdStringProp()
    var userLogin by xdStringProp()

    /**
     * Deleting the linked issue or comment clears these links, so this record survives without
     * them.
     */
    var issue: XdIssue? by xdLink0_1(XdIssue, onDelete = OnDeletePolicy.CLEAR)
    var comment: XdIssueComment? by xdLink0_1(XdIssueComment, onDelete = OnDeletePolicy.CLEAR)

    var status: XdSeenMessageStatus? by xdLink0_1(XdSeenMessageStatus)
}
