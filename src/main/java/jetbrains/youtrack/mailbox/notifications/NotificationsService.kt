/*
 * Declares one method per mailbox notification event, each naming its recipients as entities
 * passed by the caller. The issue and comment methods also take the author, an optional password
 * and the body text. The failure methods take the fetched message that caused the failure.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.mailbox.fetch.FetchedMessage

/**
 * Sends the mailbox notifications: to the author for a submitted issue or comment, to the
 * maintainer for a failure.
 */
interface NotificationsService {
    /**
     * The password, the message and the body text may all be null.
     */
    fun notifyAboutIssue(issue: Entity, author: Entity, password: String?, ruleMaintainer: Entity, message: FetchedMessage?, wikifiedTextBody: String?)

    fun notifyAboutComment(comment: Entity, author: Entity, password: String?, ruleMaintainer: Entity, message: FetchedMessage?, wikiAdaptedTextBody: String?)

    fun notifyCantResolveUser(relatedProject: Entity, message: FetchedMessage, userToNotify: Entity)

    fun notifyResolvedUserHasNoRightsToCreateIssue(relatedProject: Entity, message: FetchedMessage, maintainer: Entity, userWithNoRights: Entity)

    fun notifyCantExecuteCommand(commandList: ICommandList, relatedProject: Entity, message: FetchedMessage, userToNotify: Entity)

    /**
     * Takes neither a message nor a project, only the user to tell.
     */
    fun notifyCronExpressionIsInvalid(userToNotify: Entity)
}
