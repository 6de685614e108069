// Stands in for the host's outgoing mail: builds a MIME message and sends it with JavaMail over
// SMTP to the host's mail server; the listener hears success or failure.
package jetbrains.charisma.notifications.mail

import java.util.Properties
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

class MailSendListener(val onSuccess: (Array<String>) -> Unit, val onFailure: (Exception) -> Unit)

/** The host's SMTP server: standin.mail.host and standin.smtp.port. */
class MailingService {
    val session: Session
        get() = Session.getInstance(Properties().apply {
            put("mail.smtp.host", System.getProperty("standin.mail.host", "127.0.0.1"))
            put("mail.smtp.port", Integer.getInteger("standin.smtp.port", 3025).toString())
        })
}

class MailMessageBuilder(private val listener: MailSendListener) {
    private lateinit var service: MailingService
    private var from: InternetAddress? = null
    private val to = mutableListOf<InternetAddress>()
    private val cc = mutableListOf<InternetAddress>()
    private var subject = ""
    private var plain = ""
    private var html = ""
    private val headers = linkedMapOf<String, String>()

    fun setService(service: MailingService) { this.service = service }
    fun setFrom(email: String, personal: String?) { from = InternetAddress(email.trim(), personal, "UTF-8") }
    fun addTo(email: String, personal: String?) { to += InternetAddress(email.trim(), personal, "UTF-8") }
    fun addCc(email: String, personal: String?) { cc += InternetAddress(email.trim(), personal, "UTF-8") }
    fun setSubject(subject: String) { this.subject = subject }
    fun setText(plain: String, html: String) { this.plain = plain; this.html = html }
    fun addCustomHeader(name: String, value: String) { headers[name] = value }
    fun addCustomHeaders(headers: Map<String, String>) { this.headers += headers }

    /** Sends the html with its plain-text alternative; a given Message-ID is kept, in angle brackets. */
    fun send() = try {
        val message = object : MimeMessage(service.session) {
            override fun updateMessageID() {
                if (getHeader("Message-ID") == null) super.updateMessageID()
            }
        }
        message.setFrom(from)
        message.setRecipients(Message.RecipientType.TO, to.toTypedArray())
        message.setRecipients(Message.RecipientType.CC, cc.toTypedArray())
        message.setSubject(subject, "UTF-8")
        message.setContent(MimeMultipart("alternative",
                MimeBodyPart().apply { setText(plain, "UTF-8") },
                MimeBodyPart().apply { setContent(html, "text/html; charset=UTF-8") }))
        headers.forEach { (name, value) -> message.setHeader(name, if (name == "Message-ID") "<$value>" else value) }
        Transport.send(message)
        listener.onSuccess((to + cc).map { it.address }.toTypedArray())
    } catch (e: Exception) {
        listener.onFailure(e)
    }
}
