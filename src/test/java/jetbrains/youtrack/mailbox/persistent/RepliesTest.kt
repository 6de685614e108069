/*
 * Checks how replies are attached to existing issues. A reply is matched by its In-Reply-To or
 * References header, or by an issue id in its subject. The first test checks the comment text,
 * including the cut quote and the subject heading, the renamed attachments, the comment command
 * and the seen-message links. The second test shows that a reply opens a new issue when its author
 * may not read the target or the target is deleted.
 */
package jetbrains.youtrack.mailbox.persistent

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.youtrack.core.security.Permission
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.MailboxHost

class RepliesTest {
    /**
     * Builds a multipart mail with the given text and a PDF attachment named report.pdf, adding
     * any extra headers before the MIME ones.
     */
    private fun withPdf(id: String, subject: String, text: String, headers: String = "") = mail(id, subject = subject,
            headers = headers + "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n",
            body = "--b\nContent-Type: text/plain\n\n$text\n--b\nContent-Type: application/pdf\nContent-Disposition: attachment; filename=report.pdf\n\n%PDF\n--b--")

    @Test
    fun `replies become comments with the quote cut, a heading and unique attachment names`() {
        MailboxHost.boot(mapOf("newCommentCommand" to "tag replied")).use { host ->
            host.deliver(withPdf("a@t", "Printer broken", "The printer is broken."))
            host.fetch()
            // The quoted part, starting at the "wrote:" line, is kept but wrapped in a cut block.
            host.deliver(withPdf("b@t", "Re: Printer broken", "Fixed now?\n\nOn Monday Jane <support@localhost> wrote:\n> The printer is broken.", "In-Reply-To: <a@t>\n"))
            // This mail has no thread headers. Only the issue id in its subject links it to
            // DEMO-1, and the subject becomes a heading above the text.
            host.deliver(mail("c@t", subject = "DEMO-1 still broken", body = "Still broken."))
            // The References header names a@t second. With an empty body, the mail ends as
            // INVALID_EMAIL_FORMAT and adds no comment.
            host.deliver(mail("d@t", subject = "Re: Printer broken", body = "", headers = "References: <x@t> <a@t>\n"))
            host.fetch()
            host.transaction {
                val issue = IssueImpl.fromId("DEMO-1")!!
                val comments = issue.getLinks("comments").toList()
                assertEquals(listOf("Fixed now?\n\n{cut >>>}On Monday Jane <support@localhost> wrote:\n> The printer is broken.\n{cut}",
                        "==DEMO-1 still broken==\nStill broken."), comments.map { it.getProperty("text") })
                // The issue already holds "Original Email" and "report.pdf" from the first mail,
                // so the reply's copies get a 1 appended.
                assertEquals(listOf("Original Email1", "report1.pdf"), comments[0].getLinks("attachments").map { it.getProperty("name") })
                assertEquals(setOf("Original Email", "report.pdf", "Original Email1", "report1.pdf"), issue.getLinks("attachments").map { it.getProperty("name") }.toSet())
                // The tag comes from the rule's newCommentCommand, so the comment command ran on
                // the issue.
                assertEquals(listOf("replied"), issue.getLinks("tags").map { it.getProperty("name") })
                val seen = MailboxFetcher(host.mailbox).findMessage("b@t")!!
                assertEquals(SeenMessageStatusImpl.COMMENT_CREATED.get(), seen.getLink("status"))
                assertEquals(comments[0], seen.getLink("comment"))
                assertEquals(issue, seen.getLink("issue"))
            }
            assertEquals(SeenMessageStatusImpl.INVALID_EMAIL_FORMAT.get(), host.status("d@t"))
            // One notification for the new issue and one per comment; the invalid mail adds none.
            assertEquals(listOf("mailbox_submitted_issue", "mailbox_submitted_comment", "mailbox_submitted_comment"), host.outbox().map { it.case })
        }
    }

    @Test
    fun `a reply the author may not read, or to a deleted issue by thread or subject, opens a new issue`() {
        MailboxHost.boot().use { host ->
            host.deliver(mail("a@t"))
            host.fetch()
            // bob may create issues and comments but has no read permission, so his reply to
            // DEMO-1 is expected to open DEMO-2.
            host.transaction { UserImpl.create("bob", "bob@localhost", "Bob", Permission.CREATE_ISSUE, Permission.CREATE_COMMENT) }
            host.deliver(mail("b@t", from = "bob@localhost", subject = "Re: Printer broken", headers = "In-Reply-To: <a@t>\n"))
            host.fetch()
            // Marks DEMO-1 deleted, so both the threaded reply and the subject reference below
            // must open new issues instead.
            val deleted = host.transaction { IssueImpl.fromId("DEMO-1")!!.apply { setProperty("deleted", true) } }
            host.deliver(mail("c@t", subject = "Re: Printer broken", headers = "In-Reply-To: <a@t>\n"))
            host.deliver(mail("d@t", subject = "DEMO-1 any news?"))
            host.fetch()
            host.transaction {
                // The reporters of DEMO-2 through DEMO-4, in order: bob's reply, then jane's
                // threaded reply and subject reply.
                assertEquals(listOf("bob", "jane", "jane"), listOf("DEMO-2", "DEMO-3", "DEMO-4").map { IssueImpl.fromId(it)!!.getLink("reporter")!!.getProperty("login") })
                assertEquals(0, deleted.getLinks("comments").count())
            }
        }
    }
}
