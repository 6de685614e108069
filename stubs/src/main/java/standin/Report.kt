// Stands in for the host's views: a plain-text report of the issues, seen messages, outbox and
// sent mail, as the start prints it.
package standin

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.mailbox.persistent.SeenMessageStatusImpl

internal class Report(private val host: MailboxHost) {
    private val issues = DnqUtils.getPersistentClassInstance(null, "Issue") as IssueImpl

    private fun id(issue: Entity?) = issue?.let { issues.getId(it) }

    private fun login(user: Entity?) = user?.getProperty("login")

    private fun files(entity: Entity) = entity.getLinks("attachments").joinToString { "${it.getProperty("name")} (${(it.getProperty("content") as ByteArray).size} bytes)" }

    override fun toString() = buildString {
        appendLine("== Issues")
        DnqUtils.getTransientStore().getAll("Issue").forEach { issue ->
            appendLine("${id(issue)} by ${login(issue.getLink("reporter"))}: ${issue.getProperty("summary")}")
            appendLine("  description: ${issue.getProperty("description")}")
            appendLine("  attachments: ${files(issue)}")
            appendLine("  tags: ${issue.getLinks("tags").joinToString { "${it.getProperty("name")} (${login(it.getLink("owner"))})" }}")
            appendLine("  relates to: ${issue.getLinks("relatesTo").joinToString { id(it)!! }}")
            issue.getLinks("comments").forEach { comment ->
                appendLine("  comment by ${login(comment.getLink("author"))}: ${comment.getProperty("text")}")
                appendLine("    attachments: ${files(comment)}")
            }
        }
        appendLine("== Seen messages")
        val statuses = DnqUtils.getPersistentClassInstance(null, "SeenMessageStatus") as SeenMessageStatusImpl
        host.mailbox.getLinks("seenMessages").forEach {
            appendLine("${it.getProperty("id")}: ${statuses.getPresentation(it.getLink("status"))}, from ${it.getProperty("fromEmail")}" +
                    ", user ${it.getProperty("userLogin")}, issue ${id(it.getLink("issue"))}, comment ${it.getLink("comment")?.toIdString()}")
        }
        appendLine("== Outbox")
        host.context.getBean(Outbox::class.java).entries.forEach { appendLine("${it.case} to ${it.recipient}: ${it.data.keys}, ${it.mailHeaders}") }
        appendLine("== Mail sent over SMTP")
        host.sentMail().forEach { appendLine("to ${it.allRecipients.joinToString()}: ${it.subject}") }
    }
}
