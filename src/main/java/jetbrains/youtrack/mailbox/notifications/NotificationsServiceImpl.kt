/*
 * Sends mailbox notifications of two kinds: confirmations to authors whose emails became issues or
 * comments, and error notices when a sender can't be resolved, lacks rights, a command fails or a
 * cron expression is invalid. Each public method gets an empty context from the matching
 * notification case, fills the keys that case reads and hands it to renderAndNotify.
 * renderAndNotify makes the recipient the temporary server principal, creates and schedules
 * channel jobs, then unsets the principal. Only the confirmations check the author's profile for
 * mailbox notifications being enabled; the error notices are always sent.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.charisma.main.getPrincipalManager
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.analyzer.getNotificationChannelService
import jetbrains.youtrack.notifications.main.NotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Service

@Service("mailboxNotificationService")
class NotificationsServiceImpl : NotificationsService {
    companion object : KLogging() {
        /**
         * Name of the standard email header that refers to the message being replied to.
         */
        val IN_REPLY_TO_HEADER = "In-Reply-To"
    }

    /**
     * Like the other case getters below, this looks the bean up by name on every access and keeps
     * no cached copy; a bean of another type makes the cast throw ClassCastException.
     */
    private val mailboxSubmittedIssueNotificationCase: MailboxSubmittedIssueNotificationCase
        get() = ServiceLocator.getBean("mailboxSubmittedIssueNotificationCase") as MailboxSubmittedIssueNotificationCase

    private val mailboxSubmittedCommentNotificationCase: MailboxSubmittedCommentNotificationCase
        get() = ServiceLocator.getBean("mailboxSubmittedCommentNotificationCase") as MailboxSubmittedCommentNotificationCase

    private val mailboxBadUserNotificationCase: MailboxBadUserNotificationCase
        get() = ServiceLocator.getBean("mailboxBadUserNotificationCase") as MailboxBadUserNotificationCase

    private val mailboxBadPermissionUserNotificationCase: MailboxBadPermissionUserNotificationCase
        get() = ServiceLocator.getBean("mailboxBadPermissionUserNotificationCase") as MailboxBadPermissionUserNotificationCase

    private val mailboxBadCommandNotificationCase: MailboxBadCommandNotificationCase
        get() = ServiceLocator.getBean("mailboxBadCommandNotificationCase") as MailboxBadCommandNotificationCase

    private val mailboxBadCronNotificationCase: MailboxBadCronNotificationCase
        get() = ServiceLocator.getBean("mailboxBadCronNotificationCase") as MailboxBadCronNotificationCase


    override fun notifyAboutIssue(
            issue: Entity,
            author: Entity,
            password: String?,
            ruleMaintainer: Entity,
            message: FetchedMessage?,
            wikifiedTextBody: String?
    ) {
        val notificationsProfile = userProfileService.getNotificationsProfile(author)
        if (notificationsProfile.isMailboxNotificationsEnabled) {
            // The quote is built only when a message exists, so an issue created without a message
            // gets no inReplyToMessageText entry.
            val quotedBody = if (message == null) null else getQuotedBody(message, wikifiedTextBody)
            val xdIssue = issue.toXd<XdIssue>()
            // The empty context is tied to the created issue.
            val data = mailboxSubmittedIssueNotificationCase.createEmptyContextData(xdIssue.entity)
            fillData(
                    data,
                    xdIssue,
                    author,
                    password,
                    quotedBody,
                    ruleMaintainer
            )
            if (message != null) {
                // Only the message id is stored, not the fetched message itself.
                data["message"] = message.id
            }
            renderAndNotify(author, mailboxSubmittedIssueNotificationCase, data, xdIssue)
        }
    }

    override fun notifyAboutComment(
            comment: Entity,
            author: Entity,
            password: String?,
            ruleMaintainer: Entity,
            message: FetchedMessage?,
            wikiAdaptedTextBody: String?
    ) {
        val notificationsProfile = userProfileService.getNotificationsProfile(author)
        if (notificationsProfile.isMailboxNotificationsEnabled) {
            val quotedBody = if (message == null) null else getQuotedBody(message, wikiAdaptedTextBody)
            val xdComment = comment.toXd<XdIssueComment>()
            // The context and the snapshot passed later both belong to the comment's parent issue,
            // not to the comment.
            val data = mailboxSubmittedCommentNotificationCase.createEmptyContextData(xdComment.issue.entity)
            fillData(
                    data,
                    xdComment.issue,
                    author,
                    password,
                    quotedBody,
                    ruleMaintainer
            )
            // On top of the shared keys from fillData, the comment entity itself is exposed under
            // comment.
            data["comment"] = comment
            if (message != null) {
                data["message"] = message.id
            }
            renderAndNotify(author, mailboxSubmittedCommentNotificationCase, data, xdComment.issue)
        }
    }

    /**
     * Fills the keys shared by issue and comment confirmations; the author is always the recipient
     * stored under to.
     */
    private fun fillData(
            data: NotificationData,
            issue: XdIssue,
            to: Entity,
            password: String?,
            quotedBody: String?,
            ruleMaintainer: Entity) {
        data["to"] = to
        data["issue"] = IssueSnapshotAdapter(issue.entity)
        // With a non-null password, newUser (the same entity as to) and password are both set;
        // with null, both keys are left out.
        if (password != null) {
            data["newUser"] = to
            data["password"] = password
        }
        if (quotedBody != null) {
            data["inReplyToMessageText"] = quotedBody
        }
        data["ruleMaintainer"] = ruleMaintainer
    }

    override fun notifyCantResolveUser(
            relatedProject: Entity,
            message: FetchedMessage,
            userToNotify: Entity
    ) {
        // No issue is involved in error notices, so the context is created with null and
        // renderAndNotify gets no issue snapshot.
        val data = mailboxBadUserNotificationCase.createEmptyContextData(null)
        data["to"] = userToNotify
        data["fromEmail"] = message.fromEmail
        data["project"] = relatedProject
        data["message"] = message.id
        renderAndNotify(userToNotify, mailboxBadUserNotificationCase, data)
    }

    override fun notifyResolvedUserHasNoRightsToCreateIssue(
            relatedProject: Entity,
            message: FetchedMessage,
            maintainer: Entity,
            userWithNoRights: Entity
    ) {
        val data = mailboxBadPermissionUserNotificationCase.createEmptyContextData(null)
        // The notice goes to the maintainer, not to the sender who lacks rights.
        data["to"] = maintainer
        data["fromEmail"] = message.fromEmail
        data["project"] = relatedProject
        data["message"] = message.id
        renderAndNotify(maintainer, mailboxBadPermissionUserNotificationCase, data)
    }

    override fun notifyCantExecuteCommand(
            commandList: ICommandList,
            relatedProject: Entity,
            message: FetchedMessage,
            userToNotify: Entity
    ) {
        val data = mailboxBadCommandNotificationCase.createEmptyContextData(null)
        data["to"] = userToNotify
        data["commandList"] = commandList
        data["fromEmail"] = message.fromEmail
        data["message"] = message.id
        renderAndNotify(userToNotify, mailboxBadCommandNotificationCase, data)
    }

    override fun notifyCronExpressionIsInvalid(userToNotify: Entity) {
        // The minimum interval is divided by 60 before it reaches the template, e.g. 300 becomes
        // 5.
        val interval = SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack() / 60
        val data = mailboxBadCronNotificationCase.createEmptyContextData(null)
        data["to"] = userToNotify
        data["minFetchingInterval"] = interval
        renderAndNotify(userToNotify, mailboxBadCronNotificationCase, data)
    }

    /**
     * Shared by every notify method; issue defaults to null for the error notices.
     */
    private fun renderAndNotify(
            userToNotify: Entity,
            nc: NotificationCase,
            data: NotificationData,
            issue: XdIssue? = null
    ) {
        val principalManager = getPrincipalManager()
        try {
            // The recipient must be the principal while jobs are created, so creation runs on that
            // user's behalf.
            principalManager.setTemporaryServerPrincipal(userToNotify)
            val notificationChannelService = getNotificationChannelService()
            // Jobs are created for this one user only; each returned job is scheduled at once, and
            // the issue snapshot is passed only when an issue was given.
            notificationChannelService.createJobs(
                    nc,
                    data,
                    null,
                    userToNotify.toXd<XdUser>(),
                    null,
                    issue?.let { IssueSnapshotAdapter(it.entity) }
            ).forEach { it.schedule() }
        } finally {
            // Runs in finally, so the temporary principal is cleared even when creating or
            // scheduling a job throws.
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    /**
     * Builds a quote header of sender, optional sent date and subject, one per '\n'-separated
     * line, followed by the body text, if any.
     */
    private fun getQuotedBody(message: FetchedMessage, wikiAdaptedTextBody: String?): String {
        // For example, a message with sender, date and subject gives three header lines followed
        // by the body text.
        val newLine = '\n'
        val builder = StringBuilder()
        builder.append(getLocalizer().localizedMsg("NotificationsService.From_{email}", message.fromEmail))
                .append(newLine)
        // A missing sent date drops that line, leaving only the From and Subject lines.
        val sentDate = message.message.sentDate
        if (sentDate != null) {
            builder.append(getLocalizer().localizedMsg("NotificationsService.Sent_{date}", sentDate.toString()))
                    .append(newLine)
        }
        builder.append(getLocalizer().localizedMsg("NotificationsService.Subject_{0}", message.subject))
                .append(newLine)
        // A null body leaves just the header, which then ends with a newline.
        builder.append(wikiAdaptedTextBody ?: "")
        return builder.toString()
    }
}
