/*
 * Base class for the mailbox failure notifications. Subclasses get one shared header whose text is
 * localized each time it is read. They also add a reply header when the data holds a String under
 * "message".
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.notifications.main.AbstractNotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl

abstract class MailboxFailureNotificationCase : AbstractNotificationCase() {

    override fun getHeader(): NotificationHeader {
        return FAILURE_HEADER
    }

    override fun getEmailHeaders(data: NotificationData): Map<String, String>? {
        return when (val message = data["message"]) {
            is String -> mapOf(NotificationsServiceImpl.IN_REPLY_TO_HEADER to "<${message}>")
            else -> null
        }
    }

    companion object {

        val FAILURE_HEADER: NotificationHeader = object : NotificationHeaderImpl("MB_MF") {
            override fun getValue(): String {
                return getLocalizer().localizedMsg("NotificationsService.Mail_box_failure")
            }
        }

        val TEST_EMAIL = "test@mail.example"
    }
}
