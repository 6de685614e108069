/*
 * Holds what the mailbox issue and comment cases share: a single success header and a helper that
 * fills notification data with sample values. Subclasses call fillWithTestData from createTestData
 * and may add case-specific entries afterwards.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.main.AbstractNotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl

abstract class MailboxSubmittedNotificationCase : AbstractNotificationCase() {

    companion object {
        /**
         * A fixed sample password placed into preview data.
         */
        private val TEST_PASSWORD = "1234567890"

        /**
         * One header instance with the key MB_MS is shared by every subclass. Its text is
         * localized on each getValue call, not once at creation.
         */
        val SUCCESS_HEADER: NotificationHeader = object : NotificationHeaderImpl("MB_MS") {
            override fun getValue(): String = getLocalizer().localizedMsg("NotificationsService.Issue_from_email")
        }
    }

    override fun getHeader(): NotificationHeader = SUCCESS_HEADER

    /**
     * Sets six keys, the same names each subclass lists in getAvailableVariables. The recipient
     * entity serves as to, newUser and ruleMaintainer, and the issue is wrapped in a snapshot
     * adapter.
     */
    protected fun NotificationData.fillWithTestData(issue: Entity, to: Entity) {
        set("to", to)
        set("issue", IssueSnapshotAdapter(issue))
        set("newUser", to)
        set("password", TEST_PASSWORD)
        set("inReplyToMessageText", getLocalizer().localizedMsg("MailboxSubmittedNotificationCase.First_line_of_test_message_notification_generated_in_reply_to"))
        set("ruleMaintainer", to)
    }
}
