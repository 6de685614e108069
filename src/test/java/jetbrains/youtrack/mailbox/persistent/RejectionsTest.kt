/*
 * Covers mails that end without a new issue or comment: rejected senders, auto-replies, filtered
 * mail, the host's own notifications, mail to another address, a failing new-issue command and a
 * processing error. Each test boots a host with the rule options it needs, delivers mails and
 * fetches. It then checks the status recorded per Message-ID with status and the notifications
 * collected in outbox.
 */
package jetbrains.youtrack.mailbox.persistent

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.mailbox.notifications.MailboxBadCommandNotificationData
import jetbrains.youtrack.notifications.sending.MessageIdUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.MailboxHost

class RejectionsTest {
    private fun MailboxHost.issueCount() = transaction { project.getLinks("issues").count() }

    @Test
    fun `banned, unpermitted and unparsable senders create nothing`() {
        MailboxHost.boot().use { host ->
            host.transaction {
                // bob exists but is banned. carl exists with no permissions. The third sender,
                // "<<<", cannot be parsed as an address, so each mail maps to its own status.
                UserImpl.create("bob", "bob@localhost", "Bob").setProperty("banned", true)
                UserImpl.create("carl", "carl@localhost", "Carl")
            }
            host.deliver(mail("a@t", from = "bob@localhost"))
            host.deliver(mail("b@t", from = "carl@localhost"))
            host.deliver(mail("c@t", from = "<<<"))
            host.fetch()
            assertEquals(0, host.issueCount())
            assertEquals(listOf(SeenMessageStatusImpl.BANNED_USER, SeenMessageStatusImpl.NO_PERMISSIONS_USER, SeenMessageStatusImpl.INVALID_EMAIL_FORMAT).map { it.get() },
                    listOf("a@t", "b@t", "c@t").map { host.status(it) })
            // Only the permission failure sends a notification, and only to Root.
            assertEquals(listOf("mailbox_user_with_no_rights" to "Root"), host.outbox().map { it.case to it.recipient })
        }
    }

    @Test
    fun `auto-replies, filtered mail, own notifications and mail to other addresses`() {
        // The rule accepts only mail addressed to support@localhost and treats subjects matching
        // the case-insensitive regex as auto-replies.
        MailboxHost.boot(mapOf("to" to "support@localhost", "autoReplyRegexes" to "(?i)out of office")).use { host ->
            host.deliver(mail("a@t").replace("To: support@localhost", "To: SUPPORT@LOCALHOST"))
            host.fetch()
            // A reply to a@t marked Auto-Submitted is attached as an auto-reply, and the comment
            // count checked below stays 0.
            host.deliver(mail("b@t", subject = "Re: Printer broken", headers = "In-Reply-To: <a@t>\nAuto-Submitted: auto-replied\n"))
            host.deliver(mail("c@t", subject = "Out of Office until Monday"))
            // The Message-ID comes from the same generator the host uses for its issue
            // notifications, so the mail is recorded as the host's own notification.
            host.deliver(mail(MessageIdUtils.generateIssueId()))
            host.deliver(mail("e@t").replace("To: support@localhost", "To: other@localhost"))
            host.fetch()
            assertEquals(1, host.issueCount())
            assertEquals(SeenMessageStatusImpl.AUTO_REPLY_ATTACHED.get(), host.status("b@t"))
            assertEquals(SeenMessageStatusImpl.FILTERED_MESSAGE.get(), host.status("c@t"))
            // Mail to another address is not recorded at all, so its status lookup gives null.
            assertNull(host.status("e@t"))
            host.transaction {
                assertEquals(0, IssueImpl.fromId("DEMO-1")!!.getLinks("comments").count())
                val statuses = host.mailbox.getLinks("seenMessages").map { it.getLink("status") }
                assertTrue(SeenMessageStatusImpl.YOUTRACK_NOTIFICATION.get() in statuses)
            }
        }
    }

    @Test
    fun `a failing new-issue command is reverted and retried quietly until it is mended`() {
        // "bogus" is not a valid command, so the command applied to the new issue fails.
        MailboxHost.boot(mapOf("newIssueCommand" to "tag ok bogus")).use { host ->
            host.deliver(mail("a@t", headers = "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n",
                    body = "--b\nContent-Type: text/plain\n\nSee the log.\n--b\nContent-Type: text/plain; name=log.txt\nContent-Disposition: attachment; filename=log.txt\n\nlog\n--b--"))
            host.fetch()
            // The second fetch retries the failed mail. The single lookup below shows that the
            // bad-command notification was still sent only once.
            host.fetch()
            assertEquals(0, host.issueCount())
            assertEquals(SeenMessageStatusImpl.COMMAND_FAILED.get(), host.status("a@t"))
            assertEquals(0, host.transaction { DnqUtils.getTransientStore().getAll("PersistentFile").size })
            val badCommand = host.outbox().single { it.case == "mailbox_bad_command" }.data["commandList"] as MailboxBadCommandNotificationData.CommandListAdapter
            // The notification splits the command into the part that parsed, "tag ok", and the
            // failing word.
            assertEquals(listOf("tag ok", "bogus"), badCommand.badCommands.asSequence().map { it.toString() }.toList())
            // After the rule's command is mended, the next fetch succeeds on the same mail, and
            // the new issue carries only the tag from that command.
            host.transaction { host.rule.setProperty("newIssueCommand", "tag ok") }
            host.fetch()
            assertEquals(SeenMessageStatusImpl.ISSUE_CREATED.get(), host.status("a@t"))
            host.transaction { assertEquals(listOf("ok"), IssueImpl.fromId("DEMO-1")!!.getLinks("tags").map { it.getProperty("name") }) }
        }
    }

    @Test
    fun `a processing error sets the rule's warning until a clean run`() {
        MailboxHost.boot().use { host ->
            val rules = DnqUtils.getPersistentClassInstance(null, "MailRule") as MailRuleImpl
            // The headers declare a multipart body, but the body has no parts, which makes
            // processing fail and sets the rule's warning.
            host.deliver(mail("a@t", headers = "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n", body = "no parts"))
            host.fetch()
            assertTrue(host.transaction { rules.getWarningText(host.rule) }.startsWith("There were problems"))
            // Purging the mail leaves nothing to fail on, so the next clean fetch resets the
            // warning to an empty string.
            host.greenMail.purgeEmailFromAllMailboxes()
            host.fetch()
            assertEquals("", host.transaction { rules.getWarningText(host.rule) })
        }
    }
}
