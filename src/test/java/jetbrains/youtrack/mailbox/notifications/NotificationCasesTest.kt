/*
 * Boots a mailbox host and checks the notification service and six notification cases through
 * outbox entries and preview data. The first test sends four notifications in one transaction but
 * expects only three entries: the second issue notice produces none once the reporter's
 * mailboxNotifications property is false, while the failure notice to the admin is still recorded.
 * The second test runs as the admin and checks each case's preview variables, its errors for
 * unusable test issues and a few preview values.
 */
package jetbrains.youtrack.mailbox.notifications

import com.icegreen.greenmail.util.GreenMailUtil
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistent.IssueCommentImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.notifications.main.AbstractNotificationCase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.MailboxHost
import standin.Outbox

class NotificationCasesTest {
    @Test
    fun `submitted notifications follow the author's profile, failures always reach the maintainer`() {
        MailboxHost.boot().use { host ->
            val service = host.context.getBean("mailboxNotificationService") as NotificationsService
            // The id given here is the Message-ID header without brackets; the failure entry later
            // carries it bracketed in In-Reply-To.
            val message = FetchedMessage(GreenMailUtil.newMimeMessage(
                    "From: jane@localhost\nSubject: Printer\nMessage-ID: <m1@mail.test>\n\nIt jams.\n"), "m1@mail.test", false)
            host.transaction {
                val issue = IssueImpl.constructor(host.reporter, host.project)
                service.notifyAboutIssue(issue, host.reporter, "secret", host.admin, message, "It jams.")
                // A comment notice with no message and no password; the data keys checked below
                // for it have no message entries.
                service.notifyAboutComment(IssueCommentImpl.constructor("More", host.reporter, issue), host.reporter, null, host.admin, null, "More")
                // Switching this off after the first two notices makes the next issue notice
                // produce no outbox entry.
                host.reporter.setProperty("mailboxNotifications", false)
                service.notifyAboutIssue(issue, host.reporter, null, host.admin, message, "It jams.")
                // Goes to host.admin and becomes the third entry, with case mailbox_bad_user.
                service.notifyCantResolveUser(host.project, message, host.admin)
            }
            val entries = host.context.getBean(Outbox::class.java).entries
            assertEquals(listOf("mailbox_submitted_issue", "mailbox_submitted_comment", "mailbox_bad_user"), entries.map { it.case })
            val (issue, comment, failure) = entries
            assertEquals(listOf("Jane Doe", "MB_MS: Issue from email", emptyMap<String, String>()), listOf(issue.recipient, issue.header, issue.mailHeaders))
            // The quoted text keeps the From and Subject headers and the body, but not the
            // Message-ID header.
            assertEquals("From: jane@localhost\nSubject: Printer\nIt jams.", issue.data["inReplyToMessageText"])
            // The author appears as newUser, and the message appears by its id.
            assertEquals(listOf(host.reporter, "secret", "m1@mail.test"), listOf("newUser", "password", "message").map { issue.data[it] })
            assertEquals(setOf("to", "issue", "ruleMaintainer", "comment"), comment.data.keys)
            // The failure entry is threaded under the source message through In-Reply-To, while
            // the issue entry has no extra mail headers.
            assertEquals(listOf("Root", "MB_MF: Mailbox failure", mapOf("In-Reply-To" to "<m1@mail.test>")), listOf(failure.recipient, failure.header, failure.mailHeaders))
            // No current user may remain set once sending is done.
            assertNull((host.context.getBean("currentUser") as CurrentUserProvider).get())
        }
    }

    @Test
    fun `each preview sets exactly the variables its case offers`() {
        MailboxHost.boot().use { host ->
            host.asUser(host.admin) {
                val cases = host.context.getBeansOfType(AbstractNotificationCase::class.java)
                val issue = IssueImpl.constructor(host.reporter, host.project)
                val commentCase = cases.getValue("mailboxSubmittedCommentNotificationCase")
                // The comment preview needs an issue with at least one comment; both kinds of
                // misuse throw IllegalArgumentException with these messages.
                assertEquals("Test issue has no comments", assertThrows<IllegalArgumentException> { commentCase.createTestData(issue, host.admin) }.message)
                assertEquals("Test issue is undefined", assertThrows<IllegalArgumentException> { commentCase.createTestData(null, host.admin) }.message)
                IssueCommentImpl.constructor("First", host.reporter, issue)
                val last = IssueCommentImpl.constructor("Last", host.reporter, issue)
                // Previews are built after two comments exist, so the comment case is shown to
                // pick the last one.
                val previews = cases.mapValues { it.value.createTestData(issue, host.admin) }
                assertEquals(6, cases.size)
                // rootMap keys must equal availableVariables exactly; the case name is the
                // assertion message.
                cases.forEach { (name, case) -> assertEquals(case.availableVariables, previews.getValue(name).rootMap.keys, name) }
                assertEquals(last, previews.getValue("mailboxSubmittedCommentNotificationCase")["comment"])
                val commands = previews.getValue("mailboxBadCommandNotificationCase")["commandList"] as MailboxBadCommandNotificationData.CommandListAdapter
                assertEquals(listOf("test", "wrong", "command"), commands.badCommands.asSequence().map { it.toString() }.toList())
                // The expected value is the hosted minimum interval between cron jobs divided by
                // 60.
                assertEquals(SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack() / 60, previews.getValue("mailboxBadCronNotificationCase")["minFetchingInterval"])
                val permissionCase = cases.getValue("mailboxBadPermissionUserNotificationCase")
                assertEquals(host.project, previews.getValue("mailboxBadPermissionUserNotificationCase")["project"])
                // With no issue given, the permission preview has no project.
                assertNull(permissionCase.createTestData(null, host.admin)["project"])
            }
        }
    }
}
