/*
 * Notification data for the bad-command case that wraps any ICommandList stored in it in an
 * adapter templates can read. The adapter exposes the list text and the commands that have an
 * executor or are flagged as errors. Each of these is shown by its executor's presentation, or
 * else by its raw text.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.notifications.main.NotificationData

class MailboxBadCommandNotificationData(issue: Entity? = null) : NotificationData(issue) {

    // Command lists are wrapped so that templates can render their commands
    override fun set(name: String, resource: Any?) {
        super.set(name, if (resource is ICommandList) CommandListAdapter(resource) else resource)
    }

    class CommandListAdapter(private val list: ICommandList) {
        val text get() = list.text
        /**
         * A new iterator is built on every read, so each template pass walks the filtered commands
         * from the start.
         */
        val badCommands
            get() = list.commands
                    .filter { it.commandExecutor != null || it.isError }
                    .map { CommandAdapter(it) }
                    .iterator()

        class CommandAdapter(private val command: ICommand) {
            val isError get() = command.isError
            val presentation
                get() = when {
                    command.commandExecutor != null -> command.commandExecutor!!.presentation
                    else -> command.text
                }

            override fun toString() = presentation
        }
    }
}
