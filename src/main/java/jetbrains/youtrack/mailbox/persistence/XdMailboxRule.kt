/*
 * Defines the stored form of a mail-fetching rule, a child of an XdMailbox that links to a
 * maintainer user and a project and owns a from-policy child. It keeps the rule's folder, address,
 * timeouts, commands and flags, and the constructor fills in defaults when a rule is created.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.first

class XdMailboxRule(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<MailRuleImpl, XdMailboxRule>()

    var mailbox: XdMailbox by xdParent(XdMailbox::rules)
    var maintainer by xdLink1(XdUser)
    /**
     * Deleting the linked project also deletes this rule.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * The policy is owned by this rule and points back to it through mailMapping.
     */
    var fromPolicy by xdChild1(XdFromPolicy::mailMapping)
    var folder by xdStringProp()
    var to by xdStringProp()
    var connectionTimeOut by xdIntProp()
    var socketTimeOut by xdIntProp()
    var doNotDiscardBracketsContents by xdBooleanProp()
    var filterAutoReplies by xdBooleanProp()
    var starRecipients by xdBooleanProp()
    var deleteAfterFetch by xdBooleanProp()
    var newIssueCommand by xdStringProp()
    var newCommentCommand by xdStringProp()
    var filterByRegexes by xdBooleanProp()
    var autoReplyRegexes by xdStringProp()
    var checkLogWarning by xdBooleanProp()
    var fewUsersWarning by xdBooleanProp()
    var wasRecentlyChanged by xdBooleanProp()
    var originalTimestamps by xdBooleanProp()
    var plainTextDescription by xdBooleanProp()
    var disabled by xdBooleanProp()

    /**
     * Not stored; mpsType works it out from the underlying entity on each read.
     */
    val newUserPolicyPresentation: String
        get() = mpsType.getFromPolicyPresentation(entity)

    override fun constructor() {
        super.constructor()

        // A new rule is attached to the first mailbox that the query returns.
        mailbox = XdMailbox.all().first()
        // When no user is logged in, the maintainer is not set here.
        loggedInUserOrNull?.let {
            maintainer = it.toXd()
        }
        filterAutoReplies = true
        filterByRegexes = true
        starRecipients = true
        deleteAfterFetch = false
        // A new rule starts with the auto-create-user policy.
        fromPolicy = XdAutoCreateUserPolicy.new()
        fewUsersWarning = false
    }
}
