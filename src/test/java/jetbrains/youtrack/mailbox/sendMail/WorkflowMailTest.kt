/*
 * Checks mail sent through the sendMailExported workflow method: its sender, headers and text, the
 * statistics counters it raises, how replies thread onto the issue, and the configured send limit.
 * Each test boots a MailboxHost, calls the method by reflection as a workflow script would, and
 * reads outgoing messages back from host.sentMail(). The first test fetches delivered mail
 * beforehand, so DEMO-1 exists and carries the message id that later comes back as In-Reply-To.
 */
package jetbrains.youtrack.mailbox.sendMail

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.youtrack.api.statistics.StatisticsService
import jetbrains.youtrack.api.workflow.context.ScriptEnvironmentMethodProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.MailboxHost
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

class WorkflowMailTest {
    /** Calls a method the plug-in exports to workflow scripts, as the host's workflow engine does. */
    private fun MailboxHost.workflow(method: String, vararg args: Any?) = transaction {
        // Searches every ScriptEnvironmentMethodProvider bean's methodsToPopulate map for the
        // first entry whose value lists the name. It then invokes the one method of that name on
        // the entry's key class with a null receiver, so that method must be static. first throws
        // when no provider exports the name, and single throws when the name is overloaded.
        val exported = context.getBeansOfType(ScriptEnvironmentMethodProvider::class.java).values
                .flatMap { it.methodsToPopulate.entries }.first { method in it.value }
        exported.key.methods.single { it.name == method }.invoke(null, *args)
    }

    private fun MailboxHost.count(feature: String) = (context.getBean("statService") as StatisticsService).getCount(feature)

    private val MimeMessage.fromAddress get() = from.single() as InternetAddress

    /**
     * Expects multipart content and takes body part 0; for the HTML "<p>Fixed &amp; tested</p>"
     * sent below, that part holds "Fixed & tested".
     */
    private val MimeMessage.plainText get() = (content as MimeMultipart).getBodyPart(0).content

    @Test
    fun `workflow mail goes out over SMTP, a recipient's reply to it threads back to the issue, and mail for no issue threads nowhere`() {
        MailboxHost.boot().use { host ->
            host.deliver("From: jane@localhost\nTo: support@localhost\nSubject: Printer\nMessage-ID: <printer@mail.test>\n\nIt jams.\n")
            // A reply to the first message with an empty body; the single() at the end would fail
            // if it had added a comment to DEMO-1.
            host.deliver("From: jane@localhost\nTo: support@localhost\nSubject: Re: Printer\nIn-Reply-To: <printer@mail.test>\nMessage-ID: <blank@mail.test>\n\n\n")
            host.fetch()
            // Two comma-separated addresses in one argument and one in the next make three
            // recipients, so three separate messages and a count of 3 are expected.
            host.workflow("sendMailExported", "", "a@mail.test, b@mail.test", "c@mail.test", "Printer", "<p>Fixed &amp; tested</p>", "DEMO-1")
            val sent = host.sentMail()
            assertEquals(3, sent.size)
            val mail = sent.first()
            // With an empty first argument the display name is the project's; the limit test
            // passes "Helpdesk" and gets that name instead.
            assertEquals(listOf("notifications@localhost", "Demo project"), listOf(mail.fromAddress.address, mail.fromAddress.personal))
            assertEquals(listOf("YouTrack", "auto-generated", "localhost", "<printer@mail.test>"),
                    listOf("X-Mailer", "Auto-Submitted", "X-YouTrack-Host", "In-Reply-To").map { mail.getHeader(it, null) })
            assertEquals("Fixed & tested", mail.plainText)
            assertEquals(3, host.count("emailNotificationWasSent"))
            host.workflow("sendMailExported", "", "d@mail.test", null, "Other", "<p>Other</p>", "NONE-1")
            assertEquals(null, host.sentMail().single { it.subject == "Other" }.getHeader("In-Reply-To", null))
            host.deliver("From: a@mail.test\nTo: support@localhost\nSubject: Thanks\nIn-Reply-To: ${mail.messageID}\n" +
                    "Message-ID: <reply@mail.test>\n\nThanks.\n")
            host.fetch()
            host.transaction {
                val comment = IssueImpl.fromId("DEMO-1")!!.getLinks("comments").single().getProperty("text").toString()
                assertTrue(comment.endsWith("Thanks."), comment)
            }
        }
    }

    @Test
    fun `past the limit mail is dropped and every admin is warned once`() {
        System.setProperty("jetbrains.youtrack.mailLimit", "2")
        try {
            MailboxHost.boot().use { host ->
                host.transaction { host.admin.setProperty("timeZone", "Asia/Tokyo") }
                // With a limit of 2, calls 0 and 1 go out, call 2 sends the warning instead, and
                // call 3 is dropped without a second warning.
                repeat(4) { host.workflow("sendMailExported", "Helpdesk", "x@mail.test", null, "Note $it", "<p>Note</p>", "NONE-1") }
                val sent = host.sentMail()
                assertEquals(listOf("Note 0", "Note 1", "Workflow mail limit of 2 messages reached"), sent.map { it.subject })
                val warning = sent.last()
                assertEquals(listOf("root@localhost"), warning.allRecipients.map { (it as InternetAddress).address })
                assertEquals(listOf("notifications@localhost", "Helpdesk"), listOf(warning.fromAddress.address, warning.fromAddress.personal))
                val text = warning.plainText.toString()
                assertTrue(text.contains("support@localhost") && text.contains("Japan"), text)
                // Both counters reach 4, one per call, although only two notes went out.
                assertEquals(listOf(4, 4), listOf(host.count("notificationToUnregisteredUserSent"), host.count("notificationFromWorkflowToUnregistered")))
            }
        } finally {
            System.clearProperty("jetbrains.youtrack.mailLimit")
        }
    }
}
