/*
 * Converts an XdSeenMessage to a descriptor, wrapping the receive time in a Date and leaving
 * issueId or status null when none is linked.
 */
@file:JvmName("SeenMessageDescriptorKt")

package jetbrains.youtrack.mailbox.management

import java.util.Date

import jetbrains.youtrack.mailbox.persistence.XdSeenMessage

fun XdSeenMessage.toDescriptor(): SeenMessageDescriptorImpl {
  return SeenMessageDescriptorImpl(entityId.toString(),
      id,
      fromEmail,
      Date(recieveDate),
      issue?.idReadable,
      status?.presentation)
}
