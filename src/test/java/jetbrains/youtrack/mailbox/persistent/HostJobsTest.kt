/*
 * Exercises the mailbox's scheduled and background jobs. These include cron rescheduling and
 * validation, the hosted fetch cap, canceling a running mailbox when its rule changes, the timeout
 * refactoring, the auto-unload restrictor, rule ownership across user merges and deletes,
 * descriptor serialization, and the watchdog for hanging stores. Each test boots its own host with
 * MailboxHost.boot and closes it through use, so no state carries over between tests. Entity reads
 * and writes go through host.transaction. System properties that switch hosted mode or the hang
 * timeout are set only around the calls that need them and cleared in a finally block.
 */
package jetbrains.youtrack.mailbox.persistent

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.mailbox.management.MailboxRuleDescriptorImpl
import jetbrains.youtrack.mailbox.management.toDescriptor
import jetbrains.youtrack.mailbox.persistence.MailboxWatchdog
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.mailbox.plugin.MailboxHostedAutoUnloadRestrictor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.MailboxHost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class HostJobsTest {
    @Test
    fun `a changed cron expression reschedules the fetch and an invalid one is refused`() {
        MailboxHost.boot().use { host ->
            assertThrows(IllegalArgumentException::class.java) { host.transaction { XdMailboxSettings.get().cronExpression = "every minute" } }
            assertEquals("0 0 * * * ?", host.transaction { XdMailboxSettings.get().cronExpression })
            // The mail waits in the account while the hourly schedule is still in force, so an
            // issue showing up within seconds points to the new schedule having taken over.
            host.deliver(mail("a@t"))
            host.transaction { XdMailboxSettings.get().cronExpression = "0/2 * * * * ?" }
            // Polls every 200 ms for at most 15 s. With "0/2 * * * * ?" a fetch is due every two
            // seconds, so several runs fall inside the deadline, and the loop stops as soon as one
            // issue exists.
            val deadline = System.currentTimeMillis() + 15000
            while (host.transaction { host.project.getLinks("issues").count() } == 0 && System.currentTimeMillis() < deadline) Thread.sleep(200)
            assertEquals(1, host.transaction { host.project.getLinks("issues").count() })
            // Calls the bad-cron notifier directly through the persistent class instance instead
            // of waiting for it, so the last outbox entry is its notification.
            host.transaction { (DnqUtils.getPersistentClassInstance(host.mailbox, "Mailbox") as MailboxImpl).notifyMaintainersAboutInacceptedCronExpression(host.mailbox) }
            val badCron = host.outbox().last()
            // The notification goes to Root and carries a minFetchingInterval of 5.
            assertEquals(listOf("mailbox_bad_cron", "Root", 5), listOf(badCron.case, badCron.recipient, badCron.data["minFetchingInterval"]))
        }
    }

    @Test
    fun `in hosted mode a fetch takes at most the hosted count, and the next waits for the minimum interval`() {
        // Set before boot and cleared in finally, so hosted mode covers this host's whole life and
        // no later test.
        System.setProperty("standin.hosted", "true")
        try {
            MailboxHost.boot().use { host ->
                listOf("a@t", "b@t", "c@t").forEach { host.deliver(mail(it)) }
                // Three mails wait, and two fetches run back to back. The count must equal the
                // hosted cap: the first fetch stops at the cap, and the second, coming before the
                // minimum interval, adds nothing.
                host.fetch()
                host.fetch()
                assertEquals(MailboxImpl.MAX_FETCHED_COUNT_FOR_HOSTED_YOUTRACK, host.transaction { host.project.getLinks("issues").count() })
            }
        } finally {
            System.clearProperty("standin.hosted")
        }
    }

    @Test
    fun `disabling or removing an enabled rule cancels its running mailbox, other edits do not`() {
        MailboxHost.boot().use { host ->
            val lifecycle = host.context.getBean("mailboxLifecycle") as MailboxLifecycle
            // Starts the mailbox, applies one rule change in its own transaction, and reads
            // whether the lifecycle marked the mailbox canceling. It then calls finish so the next
            // call can start the mailbox again.
            fun cancels(change: () -> Unit): Boolean {
                lifecycle.startIfNotRunning(host.mailbox)
                host.transaction(change)
                return lifecycle.isCanceling(host.mailbox).also { lifecycle.finish(host.mailbox) }
            }
            // Changes run in order on the same rule. A folder edit gives false and disabling gives
            // true. Re-enabling gives false, because the rule was disabled before that change.
            // Removing the now enabled rule gives true.
            assertEquals(listOf(false, true, false, true), listOf(
                    cancels { host.rule.setProperty("folder", "INBOX") },
                    cancels { host.rule.setProperty("disabled", true) },
                    cancels { host.rule.setProperty("disabled", false) },
                    cancels { EntityOperations.remove(host.rule) }))
        }
    }

    @Test
    fun `the timeout refactoring caps timeouts once, and at every start when hosted`() {
        MailboxHost.boot().use { host ->
            fun timeout() = host.transaction { host.mailbox.getProperty("connectionTimeOut") }
            // A timeout of 120 survives a refactoring run outside hosted mode. The run under
            // standin.hosted lowers it to 60.
            host.transaction { host.mailbox.setProperty("connectionTimeOut", 120) }
            MailboxHost.applyRefactorings(host.context)
            assertEquals(120, timeout())
            System.setProperty("standin.hosted", "true")
            try {
                MailboxHost.applyRefactorings(host.context)
            } finally {
                System.clearProperty("standin.hosted")
            }
            assertEquals(60, timeout())
        }
    }

    @Test
    fun `the auto-unload restrictor allows unloading only without enabled rules`() {
        MailboxHost.boot().use { host ->
            val restrictor = host.context.getBean(MailboxHostedAutoUnloadRestrictor::class.java)
            // Right after boot the rule is enabled, so unloading is refused, and disabling that
            // one rule is enough to allow it.
            assertFalse(host.transaction { restrictor.canAutoUnload() })
            host.transaction { host.rule.setProperty("disabled", true) }
            assertTrue(host.transaction { restrictor.canAutoUnload() })
        }
    }

    @Test
    fun `a merged user's rules go to the successor, a deleted user's or a guest's to the deleted-user placeholder`() {
        MailboxHost.boot().use { host ->
            val rules = DnqUtils.getPersistentClassInstance(host.rule, "MailRule") as MailRuleImpl
            fun owners() = host.transaction { listOf(host.rule.getLink("maintainer"), rules.getFromPolicyUser(host.rule)) }
            // Binds the predefined-user policy to admin, so the merge below must move both the
            // policy user and the maintainer.
            host.transaction { rules.setFromPolicyFromPresentationAndUser(PredefinedUserPolicyImpl.PRESENTATION, host.admin, host.rule) }
            host.mergeUsers(host.admin, host.reporter)
            assertEquals(listOf(host.reporter, host.reporter), owners())
            // Although admin is passed as the second argument, deleting reporter sends both owners
            // to the deletedUser bean and not to admin.
            host.deleteUser(host.reporter, host.admin)
            val deleted = host.context.getBean("deletedUser") as Entity
            assertEquals(listOf(deleted, deleted), owners())
            // The guest is an ordinary user created without an email and marked through its guest
            // property.
            val (joe, guest) = host.transaction { UserImpl.create("joe", "joe@t", "Joe") to UserImpl.create("guest", null, "Guest").apply { setProperty("guest", true) } }
            host.transaction {
                host.rule.setLink("maintainer", joe)
                rules.setFromPolicyFromPresentationAndUser(DefaultUserPolicyImpl.PRESENTATION, joe, host.rule)
            }
            // Merging joe into a guest does not make the guest the owner. Both owners go to the
            // deleted-user placeholder instead.
            host.mergeUsers(joe, guest)
            assertEquals(listOf(deleted, deleted), owners())
        }
    }

    @Test
    fun `rule and seen-message descriptors are serializable copies of their entities`() {
        MailboxHost.boot().use { host ->
            host.deliver(mail("a@t"))
            host.fetch()
            // The descriptors are built inside a transaction and compared after it ends, so they
            // must hold their own values rather than read the entities.
            val (rule, seen) = host.transaction {
                host.rule.toXd<XdMailboxRule>().toDescriptor() to host.mailbox.getLinks("seenMessages").single().toXd<XdSeenMessage>().toDescriptor()
            }
            // The rule's id is followed by null or false for the unset fields, then the
            // auto-create policy presentation.
            assertEquals(MailboxRuleDescriptorImpl(host.rule.toIdString(), null, null, false, null, null, AutoCreateUserPolicyImpl.PRESENTATION), rule)
            assertEquals(listOf("a@t", "jane@localhost", "DEMO-1", "Issue created"), listOf(seen.id, seen.fromEmail, seen.issueId, seen.status))
            // Round-trips each descriptor through Java serialization in memory. The equality check
            // after reading back relies on equals comparing contents.
            listOf(rule, seen).forEach { descriptor ->
                val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(descriptor) } }.toByteArray()
                assertEquals(descriptor, ObjectInputStream(ByteArrayInputStream(bytes)).readObject())
            }
        }
    }

    @Test
    fun `the watchdog's check closes a store that hangs in a fetch past the timeout`() {
        // Port 0 picks a free loopback port, and a backlog of 1 is enough for the single fetch
        // connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val hanging = CountDownLatch(1)
            // A POP3 server that signs in and then never answers STAT.
            thread(isDaemon = true) {
                server.accept().use { socket ->
                    val out = socket.getOutputStream()
                    out.write("+OK ready\r\n".toByteArray())
                    // Every command gets +OK except CAPA, which gets -ERR. STAT only counts down
                    // the latch and is never answered, so the client blocks reading.
                    socket.getInputStream().bufferedReader().lineSequence().forEach { line ->
                        if (line.startsWith("STAT")) hanging.countDown() else out.write("${if (line.startsWith("CAPA")) "-ERR" else "+OK"}\r\n".toByteArray())
                    }
                }
            }
            MailboxHost.boot().use { host ->
                host.transaction { host.mailbox.setProperty("port", server.localPort) }
                // The fetch runs on its own thread because it blocks on the unanswered STAT.
                val fetch = thread { host.fetch() }
                assertTrue(hanging.await(10, TimeUnit.SECONDS))
                val watchdog = host.context.getBean("mailboxIntegrationWatchdog") as MailboxWatchdog
                // checkHangedConnections is not public, so it is made accessible and invoked by
                // reflection.
                val check = MailboxWatchdog::class.java.getDeclaredMethod("checkHangedConnections").apply { isAccessible = true }
                // With the default timeout, the first check must leave the fetch alone, and the
                // thread is still alive after 500 ms.
                check.invoke(watchdog)
                fetch.join(500)
                assertTrue(fetch.isAlive)
                // With a timeout of "0" and a 10 ms sleep, the open connection is older than the
                // limit, so this check closes its store.
                System.setProperty(MailboxWatchdog.HANGED_CONNECTION_TIMEOUT, "0")
                try {
                    Thread.sleep(10)
                    check.invoke(watchdog)
                } finally {
                    System.clearProperty(MailboxWatchdog.HANGED_CONNECTION_TIMEOUT)
                }
                // Closing the store breaks the blocked read, and the fetch thread has to end
                // within 10 s.
                fetch.join(10000)
                assertFalse(fetch.isAlive)
            }
        }
    }
}
