/*
 * Checks how a mail's sender is resolved to a reporter. An unknown sender becomes a new user. With
 * Hub on, the sender is found by email in any case, and a read-only Hub creates nobody. The
 * default-user and predefined-user policies are also covered. Hub modes are switched by system
 * properties through withProperty, and reporters lists the reporter login of every project issue.
 */
package jetbrains.youtrack.mailbox.persistent

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.MailboxHost

class SendersTest {
    private fun MailboxHost.reporters() = transaction { project.getLinks("issues").map { it.getLink("reporter")!!.getProperty("login") } }

    /**
     * Sets the property to "true" only while the block runs and clears it in finally, returning
     * the block's result.
     */
    private fun <T> withProperty(name: String, block: () -> T): T {
        System.setProperty(name, "true")
        try {
            return block()
        } finally {
            System.clearProperty(name)
        }
    }

    @Test
    fun `an unknown sender becomes a new user with a unique login`() {
        MailboxHost.boot().use { host ->
            host.transaction { UserImpl.create("bob", "bob@elsewhere.test", "Bob Other") }
            host.deliver(mail("a@t", from = "Bob Smith <bob@mail.test>"))
            host.fetch()
            host.transaction {
                val reporter = IssueImpl.fromId("DEMO-1")!!.getLink("reporter")!!
                assertEquals(listOf("bob1", "bob@mail.test", "Bob Smith"), listOf("login", "email", "fullName").map { reporter.getProperty(it) })
                // The single outbox entry is the new-user notification, which carries the created
                // user and its password.
                assertEquals(reporter, host.outbox().single().data["newUser"])
                assertEquals(reporter.getProperty("password"), host.outbox().single().data["password"])
            }
        }
    }

    @Test
    fun `with Hub on a sender is found by email in any case, and a read-only Hub creates nobody`() {
        MailboxHost.boot().use { host ->
            withProperty("standin.hub") {
                host.deliver(mail("a@t", from = "JANE@LOCALHOST"))
                host.fetch()
            }
            // With read-only Hub, an unknown sender is not created. The mail is recorded as
            // UNRESOLVED_USER, and Root gets a mailbox_bad_user notification.
            withProperty("standin.hub.readOnly") {
                host.deliver(mail("b@t", from = "stranger@mail.test"))
                host.fetch()
            }
            assertEquals(listOf("jane"), host.reporters())
            assertEquals(SeenMessageStatusImpl.UNRESOLVED_USER.get(), host.status("b@t"))
            val statuses = DnqUtils.getPersistentClassInstance(null, "SeenMessageStatus") as SeenMessageStatusImpl
            assertEquals("Unresolved user", host.transaction { statuses.getPresentation(host.status("b@t")) })
            assertEquals(0, host.transaction { UserImpl.all().count { it.getProperty("email") == "stranger@mail.test" } })
            val badUser = host.outbox().single { it.case == "mailbox_bad_user" }
            assertEquals(listOf("Root", "stranger@mail.test", host.project), listOf(badUser.recipient, badUser.data["fromEmail"], badUser.data["project"]))
        }
    }

    @Test
    fun `the default user takes unknown senders and the predefined user every message`() {
        MailboxHost.boot().use { host ->
            fun policy(presentation: String) = host.transaction {
                (DnqUtils.getPersistentClassInstance(host.rule, "MailRule") as MailRuleImpl).setFromPolicyFromPresentationAndUser(presentation, host.reporter, host.rule)
            }
            // Under the default-user policy, the unknown sender is filed as jane while the known
            // root stays root.
            policy(DefaultUserPolicyImpl.PRESENTATION)
            host.deliver(mail("a@t", from = "stranger@mail.test"))
            host.deliver(mail("b@t", from = "root@localhost"))
            host.fetch()
            // Under the predefined-user policy, even root's mail is filed as jane.
            policy(PredefinedUserPolicyImpl.PRESENTATION)
            host.deliver(mail("c@t", from = "root@localhost"))
            host.fetch()
            assertEquals(listOf("jane", "root", "jane"), host.reporters())
        }
    }
}
