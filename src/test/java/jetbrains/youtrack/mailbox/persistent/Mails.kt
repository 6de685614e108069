package jetbrains.youtrack.mailbox.persistent

import jetbrains.exodus.entitystore.Entity
import standin.MailboxHost
import standin.Outbox

/** The text of a mail to the rule's account; headers end with a line break each. */
fun mail(id: String, from: String = "Jane Doe <jane@localhost>", subject: String = "Printer broken", body: String = "The printer is broken.", headers: String = "") =
        "From: $from\nTo: support@localhost\nSubject: $subject\nMessage-ID: <$id>\n$headers\n$body\n"

/** The status recorded for a message id, or null when the message was not recorded. */
fun MailboxHost.status(id: String): Entity? = transaction { MailboxFetcher(mailbox).findMessage(id)?.getLink("status") }

/** The notifications in the host's outbox, in order. */
fun MailboxHost.outbox(): List<Outbox.Entry> = context.getBean(Outbox::class.java).entries
