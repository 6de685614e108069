/*
 * Exercises the mailbox REST resources inside a booted host. Beans are taken from the host
 * context, and calls run as a chosen user through asUser. The tests cover starting and canceling a
 * fetch through the mailbox status, folder listing, permission checks on every resource, the
 * testConnection path and its error mappers, partial updates of mailboxes and rules, validation of
 * timeouts and cron expressions, and mailbox deletion as a background job. testConnection answers
 * through an AsyncResponse, which a proxy captures so the test can wait for the result.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.mailbox.persistent.DefaultUserPolicyImpl
import jetbrains.youtrack.mailbox.persistent.MailboxImpl
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle
import org.glassfish.jersey.internal.MapPropertiesDelegate
import org.glassfish.jersey.server.ContainerRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.mail.MailParseException
import standin.MailboxHost
import java.lang.reflect.Proxy
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import javax.mail.Folder
import javax.mail.MessagingException
import javax.mail.Session
import javax.ws.rs.ForbiddenException
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.Response

class MailboxRestTest {
    private fun MailboxHost.mailboxes() = context.getBean(MailboxesResource::class.java)
    private fun MailboxHost.rules() = context.getBean(MailRulesResource::class.java)
    private fun MailboxHost.lifecycle() = context.getBean("mailboxLifecycle") as MailboxLifecycle
    /**
     * The login is "u" plus the number of permissions, so users made with different permission
     * counts get different logins.
     */
    private fun MailboxHost.user(vararg permissions: Permission) = transaction { UserImpl.create("u${permissions.size}", "u@localhost", "U", *permissions) }
    /**
     * Finds the MailProtocol entity with the given name and returns a transfer object holding only
     * its id.
     */
    private fun MailboxHost.protocol(name: String) = MailProtocol().apply { id = transaction { mailbox.store.getAll("MailProtocol").first { it.getProperty("name") == name }.toIdString() } }
    /**
     * Wraps a status in an anonymous Mailbox so that an update carries only the status.
     */
    private fun status(input: MailboxStatus) = object : Mailbox() { override val status = input }
    private fun mail(n: Int) = "From: jane@localhost\r\nTo: ${MailboxHost.ACCOUNT}\r\nSubject: Question $n\r\nMessage-ID: <q$n@localhost>\r\n\r\nText $n\r\n"

    /**
     * Polls the check every 50 ms and fails with "timed out" after 10 s.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(50)
        }
    }

    /** Calls testConnection as the host does and waits for the response it is resumed with. */
    private fun MailboxHost.testConnection(user: Entity, input: Mailbox): Any {
        // The proxy implements AsyncResponse and completes the future with the first argument of
        // resume, which may be a Response or a Throwable. The call then waits up to 20 s for it.
        val result = CompletableFuture<Any>()
        val response = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AsyncResponse::class.java)) { _, method, args ->
            if (method.name == "resume") result.complete(args[0])
        } as AsyncResponse
        // Builds a bare POST ContainerRequest by hand, since the resource method takes the request
        // as a parameter.
        asUser(user) { mailboxes().testConnection(response, input, ContainerRequest(null, URI("testConnection"), "POST", null, MapPropertiesDelegate(), null)) }
        return result.get(20, SECONDS)
    }

    @Test
    fun fetchIsStartedAndCanceledThroughTheMailboxStatus() = MailboxHost.boot().use { h ->
        (1..2).forEach { h.deliver(mail(it)) }
        val entered = CountDownLatch(1)
        val proceed = CountDownLatch(1)
        // The listener runs inside the fetch when an Issue is added and holds it there until
        // proceed is released. This makes the cancel arrive mid-fetch, right after the first
        // issue.
        h.mailbox.store.addListener("Issue", object : EntityAdapter<Entity>() {
            override fun addedSync(added: Entity) {
                entered.countDown()
                proceed.await(10, SECONDS)
            }
        })
        val id = h.mailbox.toIdString()
        // A status with isRunning set starts the fetch.
        h.asUser(h.admin) { h.mailboxes().update(id, status(object : MailboxStatus() { override val isRunning = true })) }
        assertTrue(entered.await(10, SECONDS))
        // A status with isCanceling set asks for cancellation, and the returned status reports the
        // mailbox as running and canceling at once.
        val canceling = h.asUser(h.admin) { (h.mailboxes().update(id, status(object : MailboxStatus() { override val isCanceling = true })) as Mailbox).status }
        assertTrue(canceling.isRunning && canceling.isCanceling)
        proceed.countDown()
        // Polls the same status object, so the loop can end only if isRunning reflects the current
        // state.
        eventually { !canceling.isRunning }
        val status = h.asUser(h.admin) { (h.mailboxes().get(id) as Mailbox).status }
        assertEquals(LocalizationObject("Mailbox.Mail_fetching_canceled").localizedMessage, status.message)
        assertTrue(status.lastFetch!!.isNotEmpty())
        // Of the two delivered mails, only the one in flight when the cancel came became an issue.
        assertEquals(1, h.transaction { h.mailbox.store.getAll("Issue").size })
    }

    @Test
    fun foldersAreListedDepthFirstAndNotDuringAFetch() = MailboxHost.boot(mapOf("protocol" to "imap")).use { h ->
        val store = Session.getInstance(System.getProperties()).getStore("imap")
        store.connect(MailboxHost.mailHost, MailboxHost.imapPort, MailboxHost.ACCOUNT, MailboxHost.PASSWORD)
        listOf("Work", "Work.Sub", "Work.Sub.Deep").forEach { store.getFolder(it).create(Folder.HOLDS_FOLDERS or Folder.HOLDS_MESSAGES) }
        store.close()
        val mailbox = h.asUser(h.admin) { h.mailboxes().get(h.mailbox.toIdString()) as Mailbox }
        val folders = mailbox.folders.toList()
        // Parents come before their children, depth first.
        assertEquals(listOf("Work", "Work.Sub", "Work.Sub.Deep"), folders.filter { it.startsWith("Work") })
        assertTrue("INBOX" in folders)
        // Once a fetch is marked as running, the same mailbox lists no folders.
        assertTrue(h.lifecycle().startIfNotRunning(h.mailbox))
        assertTrue(mailbox.folders.none())
    }

    @Test
    fun resourcesAdmitOnlyUsersWithTheirPermissions() = MailboxHost.boot().use { h ->
        val cron = h.context.getBean(CronSettingsResource::class.java)
        val limitation = h.context.getBean(LimitationResource::class.java)
        val nobody = h.reporter
        // The reporter lacks the needed permissions, so each of the four listings is forbidden.
        listOf({ h.mailboxes().list() }, { h.rules().list() }, { cron.get() }, { limitation.get() }).forEach {
            assertThrows(ForbiddenException::class.java) { h.asUser(nobody, it) }
        }
        val reader = h.user(Permission.ADMIN_READ_APP)
        // ADMIN_READ_APP is enough to list mailboxes but not to create one or change the cron
        // settings.
        assertEquals(1, h.asUser(reader) { h.mailboxes().list() }.size)
        assertThrows(ForbiddenException::class.java) { h.asUser(reader) { h.mailboxes().create(Mailbox()) } }
        assertThrows(ForbiddenException::class.java) { h.asUser(reader) { cron.update(CronSettings()) } }
        // A reader cannot update the rule's project, so the rule is hidden from him.
        assertTrue(h.asUser(reader) { h.rules().list() }.isEmpty())
        assertEquals(1, h.asUser(h.admin) { h.rules().list() }.size)
        // Without a password the stored one is used, which only an updater may do.
        val noPassword = Mailbox().apply { host = MailboxHost.mailHost; login = MailboxHost.ACCOUNT; port = MailboxHost.pop3Port; protocol = h.protocol("pop3") }
        assertThrows(ForbiddenException::class.java) { h.testConnection(reader, noPassword) }
        assertTrue(h.testConnection(h.admin, noPassword) is Response)
    }

    @Test
    fun testConnectionAnswersErrorsThroughTheMailingMappers() = MailboxHost.boot().use { h ->
        val input = Mailbox().apply {
            host = MailboxHost.mailHost; login = MailboxHost.ACCOUNT; password = "wrong"; port = MailboxHost.pop3Port
            protocol = h.protocol("pop3"); connectionTimeOut = 5; socketTimeOut = 5
        }
        // The wrong password makes the connection fail, and the error comes back through resume as
        // a Throwable whose cause is a MessagingException.
        val error = h.testConnection(h.admin, input) as Throwable
        // Both mappers answer with an entity map whose "error" key is "mailing_error".
        val mapped = h.context.getBean(MailingExceptionMapper::class.java).toResponse(error.cause as MessagingException)
        assertEquals("mailing_error", (mapped.entity as Map<*, *>)["error"])
        val parse = h.context.getBean(SpringMailingExceptionMapper::class.java).toResponse(MailParseException("bad"))
        assertEquals("mailing_error", (parse.entity as Map<*, *>)["error"])
    }

    @Test
    fun mailboxAndRuleChangesTakeOnlyWhatTheInputProvides() = MailboxHost.boot().use { h ->
        val created = h.asUser(h.admin) {
            h.mailboxes().create(Mailbox().apply {
                host = "mail.example.com"; login = "box"; password = "pw"; port = 993; protocol = h.protocol("imaps")
                exchangeCompatibilityMode = true; socketTimeOut = 300; connectionTimeOut = 1
            }) as Mailbox
        }
        // The update input sets only the port, and every other field keeps its created value.
        h.asUser(h.admin) { h.mailboxes().update(created.id!!, Mailbox().apply { port = 994 }) }
        with(h.asUser(h.admin) { h.mailboxes().get(created.id!!) as Mailbox }) {
            assertEquals(listOf("mail.example.com", "box", 994, "imaps", true, 300, 1),
                    listOf(this.host, login, port, protocol!!.entity.getProperty("name"), exchangeCompatibilityMode, socketTimeOut, connectionTimeOut))
        }
        val rule = h.asUser(h.admin) {
            h.rules().create(MailRule().apply {
                mailbox = created; project = Project().apply { id = h.project.toIdString() }; folder = "INBOX"
                maintainer = User().apply { id = h.reporter.toIdString() }
            }) as MailRule
        }
        // Overrides only the policy, binding the default-user policy to reporter, so the update
        // leaves mailbox, project, maintainer and folder as created.
        val newPolicy = object : MailRule() {
            override val policy = FromPolicy().apply { policy = DefaultUserPolicyImpl.PRESENTATION; user = User().apply { id = h.reporter.toIdString() } }
        }
        h.asUser(h.admin) { h.rules().update(rule.id!!, newPolicy) }
        with(h.asUser(h.admin) { h.rules().get(rule.id!!) as MailRule }) {
            assertEquals(listOf(created.id, h.project.toIdString(), h.reporter.toIdString(), "INBOX"), listOf(mailbox!!.id, project!!.id, maintainer!!.id, folder))
            assertEquals(listOf(DefaultUserPolicyImpl.PRESENTATION, h.reporter.toIdString()), listOf(this.policy.policy, this.policy.user!!.id))
            // A rule that has not fetched yet reports an empty warning.
            assertEquals("", warning)
        }
    }

    @Test
    fun timeoutsAndCronExpressionsAreValidated() = MailboxHost.boot().use { h ->
        fun create(timeout: Int) = h.asUser(h.admin) {
            h.mailboxes().create(Mailbox().apply { host = "h"; login = "l"; socketTimeOut = 30; connectionTimeOut = timeout })
        }
        // The connection timeout must be within 1 to 300, so 301 and 0 are refused while 300 is
        // accepted.
        assertEquals("Connection timeout should be an integer from 1 to 300", assertThrows(ConstraintsValidationException::class.java) { create(301) }.message)
        assertThrows(ConstraintsValidationException::class.java) { create(0) }
        create(300)
        System.setProperty("standin.hosted", "true")
        try {
            // In hosted mode the limit reported by the limitation resource and the one enforced on
            // create both drop to 60.
            assertEquals(60, h.asUser(h.admin) { h.context.getBean(LimitationResource::class.java).get().maxTimeOut })
            assertEquals("Connection timeout should be an integer from 1 to 60", assertThrows(ConstraintsValidationException::class.java) { create(61) }.message)
        } finally {
            System.clearProperty("standin.hosted")
        }
        val cron = h.context.getBean(CronSettingsResource::class.java)
        // A malformed cron expression is refused, and a valid one is stored and read back
        // unchanged.
        assertThrows(RuntimeException::class.java) { h.asUser(h.admin) { cron.update(CronSettings().apply { cronExpression = "every day" }) } }
        h.asUser(h.admin) { cron.update(CronSettings().apply { cronExpression = "0 0/5 * * * ?" }) }
        assertEquals("0 0/5 * * * ?", h.asUser(h.admin) { cron.get() }.cronExpression)
    }

    @Test
    fun deletingAMailboxRemovesItsSeenMessagesThenTheMailbox() = MailboxHost.boot().use { h ->
        h.deliver(mail(1))
        h.fetch()
        assertEquals(1, h.transaction { h.mailbox.getLinks("seenMessages").count() })
        // The delete job is looked up by its description, "Remove mailbox " followed by the
        // mailbox URL, read before the mailbox is removed.
        val job = "Remove mailbox " + h.transaction { (DnqUtils.getPersistentClassInstance(h.mailbox, "Mailbox") as MailboxImpl).getUrl(h.mailbox) }
        h.asUser(h.admin) { h.mailboxes().delete(h.mailbox.toIdString()) }
        // The job of the same description is the delete job while it runs, so waiting on it waits for the delete.
        (h.context.getBean("userActionJobContainer") as UserActionJobContainer).getOrCreateJob(Runnable {}, job).get(10, SECONDS)
        // The mailbox's rule is removed along with its seen messages and the mailbox itself.
        h.transaction {
            assertTrue(h.mailbox.store.getAll("Mailbox").isEmpty())
            assertTrue(h.mailbox.store.getAll("SeenMessage").isEmpty())
            assertTrue(h.mailbox.store.getAll("MailRule").isEmpty())
        }
    }
}
