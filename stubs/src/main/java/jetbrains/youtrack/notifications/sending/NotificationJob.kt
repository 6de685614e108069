// Stands in for the host's notification job: scheduling runs it at once on the caller's thread.
package jetbrains.youtrack.notifications.sending

import mu.KLogging

abstract class NotificationJob(val name: String) {
    abstract fun getContentInfo(): String
    abstract fun getReasonInfo(): String
    abstract fun getRecipientInfo(): String
    abstract fun sendNotification()

    fun schedule() = try {
        sendNotification()
    } catch (e: Exception) {
        logFailure(e)
    }

    fun logSuccess() = logger.info { "$name ${getContentInfo()} sent to ${getRecipientInfo()} ${getReasonInfo()}" }

    fun logFailure(ex: Exception) = logger.error(ex) { "$name ${getContentInfo()} to ${getRecipientInfo()} failed" }

    companion object : KLogging()
}
