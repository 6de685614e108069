/*
 * Sends one mail to addresses given as plain comma-separated strings rather than user entities, as
 * a NotificationJob. Each job is named from a process-wide counter. sendNotification fills a
 * MailMessageBuilder with recipients, sender, subject, body, Message-ID and the extra headers,
 * then sends it. The listener logs the outcome and, on success, updates the sent-mail statistic.
 */
package jetbrains.youtrack.mailbox.sendMail

import java.util.concurrent.atomic.AtomicInteger

import jetbrains.charisma.notifications.mail.MailMessageBuilder
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.notifications.sending.emailNotificationWasSent
import jetbrains.youtrack.notifications.sending.mailSendListenerFactory
import jetbrains.youtrack.notifications.sending.mailingService
import jetbrains.youtrack.notifications.sending.plainTextUtil

import mu.KLogging

/**
 * The job name has the form prefix:counter:EM, so the first job created in the process is "u:1:EM"
 * and the second is "u:2:EM".
 */
class UnregisteredUserEmailNotificationJob(
        private val fromEmail: String,
        private val fromPersonal: String?,
        private val toEmails: String,
        private val toPersonal: String?,
        private val ccEmails: String?,
        private val subject: String,
        private val body: String,
        private val messageId: String,
        private val emailHeaders: Map<String, String>) : NotificationJob("$JOB_PREFIX:${uniqueId()}:EM") {

    override fun getContentInfo(): String = "[$messageId]"

    override fun getReasonInfo(): String = "[]"

    override fun getRecipientInfo(): String = toEmails

    override fun sendNotification() {
        // On success, the statistic grows by the number of recipients the listener reports; for
        // three recipients it is increased by 3.
        val listener = mailSendListenerFactory.createContainerAwareListener(
                fun(recipients: Array<String>) {
                    logSuccess()
                    statisticsService.incForInstance(emailNotificationWasSent, recipients.size)
                },
                fun(ex: Exception) { logFailure(ex) })
        val builder = MailMessageBuilder(listener)
        builder.setService(mailingService)
        (toEmails.split(","))
                .filter { it.isNotBlank() }
                .forEach { builder.addTo(it, toPersonal) }
        builder.setFrom(fromEmail, fromPersonal)
        builder.setSubject(subject)
        // The body is passed unchanged together with the plain-text version that plainTextUtil
        // derives from it.
        builder.setText(plainTextUtil.toPlainText(body), body)
        builder.addCustomHeader("Message-ID", messageId)
        builder.addCustomHeaders(emailHeaders)
        // Cc addresses get no display name, and blank entries are skipped; for "a@x,,b@x" only two
        // cc recipients are added.
        ccEmails?.split(",")?.filter { it.isNotBlank() }?.forEach { builder.addCc(it, null) }
        builder.send()

    }

    companion object : KLogging() {
        /**
         * The counter is shared by all jobs in the JVM and starts at 0, so incrementAndGet hands
         * out 1 first and never repeats a value until it overflows.
         */
        private val EMAIL_JOB_COUNTER: AtomicInteger = AtomicInteger(0)
        private fun uniqueId(): Int = EMAIL_JOB_COUNTER.incrementAndGet()
        private const val JOB_PREFIX = "u"

    }
}
