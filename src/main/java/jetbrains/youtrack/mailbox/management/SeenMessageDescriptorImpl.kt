/*
 * Serializable data-class implementation of SeenMessageDescriptor; equality and hashing cover all
 * six fields, and the timestamp Date is held by reference, so it stays mutable.
 */
package jetbrains.youtrack.mailbox.management

import java.io.Serializable
import java.util.Date

data class SeenMessageDescriptorImpl(override val entityId: String,
                                     override val id: String,
                                     override val fromEmail: String?,
                                     override val timestamp: Date,
                                     override val issueId: String?,
                                     override val status: String?) : SeenMessageDescriptor, Serializable
