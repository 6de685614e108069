/*
 * Checks that a mail from a known user becomes exactly one issue. The first test uses a mixed mail
 * holding a related part and a PDF attachment. The related part carries text and HTML alternatives
 * plus an inline PNG that the HTML references by cid. This lets the HTML description, the image
 * reference rewrite, both attachments, the command tags and the seen-message record be checked on
 * one issue. The second test uses an IMAP rule that deletes fetched mail, and the mail has no
 * subject.
 */
package jetbrains.youtrack.mailbox.persistent

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.MailboxHost
import java.util.Base64

class NewIssueFromMailTest {
    /**
     * Encodes the part bodies that the mail declares as base64 with the plain JDK encoder.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private val printerMail = """
        |From: Jane Doe <jane@localhost>
        |To: support@localhost
        |Cc: root@localhost
        |Subject: Re: [ext] Printer broken
        |Message-ID: <printer@mail.test>
        |MIME-Version: 1.0
        |Content-Type: multipart/mixed; boundary="outer"
        |
        |--outer
        |Content-Type: multipart/related; boundary="related"
        |
        |--related
        |Content-Type: multipart/alternative; boundary="alt"
        |
        |--alt
        |Content-Type: text/plain; charset=UTF-8
        |
        |The printer on floor 2 is broken.
        |--alt
        |Content-Type: text/html; charset=UTF-8
        |
        |<p>The printer on floor 2 is broken.</p><img src="cid:logo@mail.test">
        |--alt--
        |--related
        |Content-Type: image/png; name=logo.png
        |Content-Disposition: inline; filename=logo.png
        |Content-ID: <logo@mail.test>
        |Content-Transfer-Encoding: base64
        |
        |${b64("PNG image")}
        |--related--
        |--outer
        |Content-Type: application/pdf; name=report.pdf
        |Content-Disposition: attachment; filename=report.pdf
        |Content-Transfer-Encoding: base64
        |
        |${b64("%PDF-1.4 report")}
        |--outer--
        |""".trimMargin()

    private fun Entity.names(link: String, property: String) = getLinks(link).map { it.getProperty(property) }

    @Test
    fun `a mail from a known user becomes an issue once`() {
        // The dollar sign is escaped so that the rule's command holds the literal ${from}, which
        // is filled in per mail; the sender's address ends up as a tag.
        MailboxHost.boot(mapOf("newIssueCommand" to "tag \${from}")).use { host ->
            host.asUser(host.reporter) { IssueImpl.constructor(host.reporter, host.project).setProperty("summary", "Printer broken") }
            host.deliver(printerMail)
            // The second fetch must not create a second issue for the same Message-ID.
            host.fetch()
            host.fetch()
            host.transaction {
                val issues = host.project.getLinks("issues").toList()
                assertEquals(2, issues.size)
                val issue = IssueImpl.fromId("DEMO-2")!!
                // The "Re: [ext] " prefix of the subject does not reach the summary.
                assertEquals("Printer broken", issue.getProperty("summary"))
                // The HTML alternative is kept inside an html block, and the cid reference becomes
                // !logo.png!, the name of the inline attachment.
                assertEquals("{html class=mailbox}<p>The printer on floor 2 is broken.</p><img src=\"!logo.png!\">{html}", issue.getProperty("description"))
                assertTrue(issue.names("attachments", "name").containsAll(listOf("report.pdf", "logo.png")))
                // Besides the sender tag from the command, the issue also carries Star.
                assertEquals(setOf("Star", "jane@localhost"), issue.names("tags", "name").toSet())
                assertEquals(listOf(issues[0]), issue.getLinks("relatesTo").toList())
                val seen = host.mailbox.getLinks("seenMessages").single()
                assertEquals("printer@mail.test", seen.getProperty("id"))
                assertEquals(SeenMessageStatusImpl.ISSUE_CREATED.get(), seen.getLink("status"))
                assertEquals(issue, seen.getLink("issue"))
            }
            assertEquals(listOf("mailbox_submitted_issue" to "Jane Doe"), host.outbox().map { it.case to it.recipient })
        }
    }

    @Test
    fun `an IMAP rule on INBOX deletes what it fetched and names a subject-less issue after the sender`() {
        // Fetches the INBOX over IMAP with deleteAfterFetch. The last assertion reads the mail
        // server's inbox directly to show the message was removed.
        MailboxHost.boot(mapOf("protocol" to "imap", "folder" to "INBOX", "deleteAfterFetch" to "true")).use { host ->
            host.deliver("From: Jane Doe <jane@localhost>\nTo: support@localhost\nMessage-ID: <plain@mail.test>\n\nNo subject here.\n")
            host.fetch()
            host.transaction {
                assertEquals("Email issue from Jane Doe", IssueImpl.fromId("DEMO-1")!!.getProperty("summary"))
            }
            assertEquals(0, host.greenMail.managers.imapHostManager.getInbox(host.greenMail.userManager.getUser(MailboxHost.ACCOUNT)).messageCount)
        }
    }
}
