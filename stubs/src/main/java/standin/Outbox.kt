// Stands in for the host's outgoing notification queue: each scheduled job of a notification
// case, with its case name, recipient, header, template data and mail headers.
package standin

import java.util.concurrent.CopyOnWriteArrayList

class Outbox {
    data class Entry(val case: String, val recipient: String, val header: String, val data: Map<String, Any?>, val mailHeaders: Map<String, String>)

    val entries: MutableList<Entry> = CopyOnWriteArrayList()

    override fun toString() = entries.joinToString("\n")
}
