// Stands in for the host program: boots the plug-in the way the host does and runs one fetch.
// Start: mvn -q compile exec:java -Dexec.args="mail1.eml mail2.eml folder=INBOX"
package standin

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.charisma.refactoring.Refactoring
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl
import jetbrains.youtrack.mailbox.persistent.MailboxImpl
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import kotlinx.dnq.XdModel
import org.springframework.context.support.GenericXmlApplicationContext
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import java.io.File
import kotlin.system.exitProcess
import javax.mail.internet.MimeMessage

class MailboxHost private constructor(
        val context: GenericXmlApplicationContext,
        val greenMail: GreenMail,
        val project: Entity,
        val admin: Entity,
        val reporter: Entity,
        val mailbox: Entity,
        val rule: Entity
) : AutoCloseable {

    companion object {
        const val ACCOUNT = "support@localhost"
        const val PASSWORD = "secret"
        val mailHost: String get() = System.getProperty("standin.mail.host", "127.0.0.1")
        val smtpPort: Int get() = Integer.getInteger("standin.smtp.port", 3025)
        val pop3Port: Int get() = Integer.getInteger("standin.pop3.port", 3110)
        val imapPort: Int get() = Integer.getInteger("standin.imap.port", 3143)

        /**
         * Starts GreenMail and the Spring context, seeds the demo data and runs the host's start
         * steps, then creates one mailbox and one rule through the plug-in's own classes. Rule
         * fields are given as name to value; "protocol" (pop3 or imap) picks the mailbox protocol.
         */
        @JvmStatic
        @JvmOverloads
        fun boot(ruleFields: Map<String, String> = emptyMap()): MailboxHost {
            val greenMail = GreenMail(arrayOf(ServerSetup(smtpPort, mailHost, "smtp"),
                    ServerSetup(pop3Port, mailHost, "pop3"), ServerSetup(imapPort, mailHost, "imap")))
            greenMail.start()
            greenMail.setUser(ACCOUNT, ACCOUNT, PASSWORD)
            TransientEntityStoreImpl.reset()
            XdModel.scan("jetbrains")
            val context = GenericXmlApplicationContext()
            ServiceLocator.setContext(context)
            context.load("classpath:standin/host-beans.xml", "classpath:mailbox-plugin.xml")
            context.refresh()
            val store = DnqUtils.getTransientStore()
            val (project, admin, reporter) = store.transactional {
                val project = store.newEntity("Project")
                project.setProperty("shortName", "DEMO")
                project.setProperty("name", "Demo project")
                val admin = UserImpl.create("root", "root@localhost", "Root")
                admin.setProperty("admin", true)
                Triple(project, admin, UserImpl.create("jane", "jane@localhost", "Jane Doe",
                        Permission.CREATE_ISSUE, Permission.CREATE_COMMENT, Permission.READ_ISSUE))
            }
            start(context)
            val principals = context.getBean(PrincipalManager::class.java)
            principals.setUser(admin)
            try {
                val (mailbox, rule) = store.transactional {
                    val mailbox = MailboxImpl.constructor()
                    val protocol = ruleFields["protocol"] ?: "pop3"
                    mailbox.setLink("protocol", store.getAll("MailProtocol").first { it.getProperty("name") == protocol })
                    mailbox.setProperty("host", mailHost)
                    mailbox.setProperty("port", if (protocol == "imap") imapPort else pop3Port)
                    mailbox.setProperty("login", ACCOUNT)
                    mailbox.setProperty("password", PASSWORD)
                    val rule = MailRuleImpl.constructor()
                    rule.setLink("project", project)
                    ruleFields.filterKeys { it != "protocol" }.forEach { (name, value) ->
                        rule.setProperty(name, value.toBooleanStrictOrNull() ?: value)
                    }
                    mailbox to rule
                }
                return MailboxHost(context, greenMail, project, admin, reporter, mailbox, rule)
            } finally {
                principals.setUser(null)
            }
        }

        /** The host's own start steps: lifecycle listeners, entity listeners, refactorings, cron jobs. */
        private fun start(context: GenericXmlApplicationContext) {
            val store = DnqUtils.getTransientStore()
            context.getBeansOfType(AppLifecycleListenerAdapter::class.java).values.forEach { it.start() }
            context.getBeansOfType(LocalXdListener::class.java).values.forEach { it.register(store) }
            applyRefactorings(context)
            val scheduler = context.getBean("taskScheduler") as ThreadPoolTaskScheduler
            context.getBeansOfType(LocalCronScheduling::class.java).values.forEach { it.schedule(scheduler) }
        }

        /** Applies each refactoring that should apply, as the host does at every start. */
        @JvmStatic
        fun applyRefactorings(context: GenericXmlApplicationContext) {
            val store = DnqUtils.getTransientStore()
            store.transactional {
                val metaData = store.getAll("ApplicationMetaData").firstOrNull() ?: store.newEntity("ApplicationMetaData")
                context.getBeansOfType(Refactoring::class.java).values.filter { it.shouldApply(metaData) }.forEach { it.apply(metaData) }
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val (fields, files) = args.partition { it.contains('=') && !File(it).exists() }
            boot(fields.associate { it.substringBefore('=') to it.substringAfter('=') }).use { host ->
                files.forEach { host.deliver(File(it).readText()) }
                host.fetch()
                print(host.report())
            }
            // The watchdog's timer thread would keep the process alive.
            exitProcess(0)
        }
    }

    fun <T> transaction(block: () -> T): T = DnqUtils.getTransientStore().transactional { block() }

    /** Runs the block as the given user logged in, inside a transaction. */
    fun <T> asUser(user: Entity?, block: () -> T): T {
        val principals = context.getBean(PrincipalManager::class.java)
        principals.setUser(user)
        try {
            return transaction(block)
        } finally {
            principals.setUser(null)
        }
    }

    /** Puts a message, given as the text of an .eml file, into the rule's account. */
    fun deliver(eml: String) {
        greenMail.userManager.getUser(ACCOUNT).deliver(GreenMailUtil.newMimeMessage(eml))
    }

    /** One run of every cron job, as the host's scheduler makes it. */
    fun fetch() = context.getBeansOfType(LocalCronScheduling::class.java).values.forEach { it.run() }

    /** Messages that arrived over SMTP, for every account but the rule's, whose inbox holds what [deliver] put there. */
    fun sentMail(): List<MimeMessage> {
        val inbox = greenMail.managers.imapHostManager.getInbox(greenMail.userManager.getUser(ACCOUNT)).messages.map { it.mimeMessage }
        return greenMail.receivedMessages.filter { m -> inbox.none { it === m } }
    }

    /** Deletes a user as the host does: every UserMergeHandler by priority, then the user itself. */
    fun deleteUser(user: Entity, successor: Entity) = transaction {
        userMergeHandlers().forEach { it.userDeleted(user, successor) }
        EntityOperations.remove(user)
    }

    /** Merges one user into another as the host does: every UserMergeHandler by priority, then drops the first. */
    fun mergeUsers(from: Entity, into: Entity) = transaction {
        userMergeHandlers().forEach { it.userMerged(from, into) }
        EntityOperations.remove(from)
    }

    private fun userMergeHandlers() = context.getBeansOfType(UserMergeHandler::class.java).values.sortedBy { it.priority() }

    fun report(): String = transaction { Report(this).toString() }

    override fun close() {
        context.close()
        greenMail.stop()
    }
}
