// Stands in for the host's notification channels: one mail job per recipient, which records the
// notification in the host's outbox when scheduled.
package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.main.NotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdUser
import standin.Outbox

class NotificationChannelService(private val outbox: Outbox) {
    fun createJobs(nc: NotificationCase, data: NotificationData, channel: Any?, to: XdUser, reason: Any?, issue: IssueSnapshotAdapter?): List<NotificationJob> =
            listOf(object : NotificationJob("${nc.name}:${to.login}") {
                override fun getContentInfo() = "[${issue ?: ""}]"
                override fun getReasonInfo() = "[${nc.name}]"
                override fun getRecipientInfo() = to.email ?: to.visibleName

                override fun sendNotification() {
                    outbox.entries += Outbox.Entry(nc.name, to.visibleName, "${nc.header.id}: ${nc.header.value}",
                            LinkedHashMap(data.rootMap), nc.getEmailHeaders(data) ?: emptyMap())
                    logSuccess()
                }
            })
}

fun getNotificationChannelService() = ServiceLocator.getBean("notificationChannelService") as NotificationChannelService
