/*
 * Read-only view of a recorded incoming message with its optional linked issue and status.
 */
package jetbrains.youtrack.mailbox.management

import java.util.Date

interface SeenMessageDescriptor {
  val entityId: String
  val id: String
  val fromEmail: String?
  val timestamp: Date
  val issueId: String?
  val status: String?
}
