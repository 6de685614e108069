// Stands in for the host's mail sending services: listeners, the SMTP service, the plain-text
// conversion and the sent-mail statistic.
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.notifications.mail.MailSendListener
import jetbrains.charisma.notifications.mail.MailingService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import org.apache.commons.lang.StringEscapeUtils

object MailSendListenerFactory {
    fun createContainerAwareListener(onSuccess: (Array<String>) -> Unit, onFailure: (Exception) -> Unit) = MailSendListener(onSuccess, onFailure)
}

object PlainTextUtil {
    /** Line breaks for <br> and block ends, tags dropped, entities decoded. */
    fun toPlainText(html: String): String = StringEscapeUtils.unescapeHtml(html
            .replace(Regex("(?i)<br\\s*/?>|</(p|div|li|tr|h\\d)>"), "\n")
            .replace(Regex("<[^>]*>"), "")).trim()
}

val mailSendListenerFactory = MailSendListenerFactory
val mailingService = MailingService()
val plainTextUtil = PlainTextUtil
val emailNotificationWasSent: StatisticsFeatureDescription get() = ServiceLocator.getBean("emailNotificationWasSent") as StatisticsFeatureDescription
