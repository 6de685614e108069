/*
 * Exposes a stored mail rule as a REST entity whose properties are read and written through
 * delegates bound to the underlying database entity. updateFrom merges another entity into this
 * one in a fixed order: the scalar settings, then the mailbox and project links, then the
 * maintainer looked up with User.find, then the nested from-policy. Both access checks require
 * access to the parent mailbox and update rights on the project.
 */
package jetbrains.youtrack.mailbox.rest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.update
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl

open class MailRule : MpsDatabaseEntity(), Secured {
    var disabled: Boolean by boolean()
    var mailbox: Mailbox? by parent_many(Mailbox::rules)
    var project: Project? by directed(Project::class)
    var maintainer: User? by directed(User::class)
    var folder: String? by string()
    var to: String? by string()
    var doNotDiscardBracketsContents: Boolean by boolean()
    var filterAutoReplies: Boolean by boolean()
    var filterByRegexes: Boolean by boolean()
    var autoReplyRegexes: String? by string()
    var newIssueCommand: String? by string()
    var newCommentCommand: String? by string()
    var starRecipients: Boolean by boolean()
    var deleteAfterFetch: Boolean by boolean()
    var originalTimestamps: Boolean by boolean()
    var plainTextDescription: Boolean by boolean()

    /**
     * The store must be a TransientEntityStoreImpl, or the cast throws ClassCastException.
     */
    override fun getMpsClass(): MailRuleImpl =
        (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(MailRuleImpl::class.java) as MailRuleImpl

    /**
     * Each read builds a new FromPolicy view over this rule's own entity rather than over a linked
     * one.
     */
    open val policy: FromPolicy
        get() = XodusDatabase.wrap(FromPolicy::class.java, entity)

    /**
     * Computed on every read by the class instance from getMpsClass, so it follows the entity's
     * current state.
     */
    open val warning: String
        get() = mpsClass.getWarningText(entity)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // Each listed property goes through the same apply call; a setting left out of this list
        // is not handled by this loop.
        listOf(MailRule::disabled, MailRule::folder, MailRule::to, MailRule::doNotDiscardBracketsContents,
                MailRule::filterAutoReplies, MailRule::filterByRegexes, MailRule::autoReplyRegexes,
                MailRule::newIssueCommand, MailRule::newCommentCommand, MailRule::starRecipients,
                MailRule::deleteAfterFetch, MailRule::originalTimestamps, MailRule::plainTextDescription).forEach {
            apply(that, it)
        }
        applyLink(that, MailRule::mailbox)
        applyLink(that, MailRule::project)
        // The maintainer is resolved with User.find from the incoming value; the !! throws
        // NullPointerException if the lambda runs while that value is null.
        apply(that, MailRule::maintainer) { User.find(it.maintainer!!) }
        update(that, MailRule::policy)
    }

    /**
     * Throws NullPointerException instead of returning false when mailbox or project is unset;
     * canUpdate applies the identical check.
     */
    override fun canAccess() = mailbox!!.canAccess() && project!!.canUpdate()

    override fun canUpdate() = mailbox!!.canAccess() && project!!.canUpdate()
}
