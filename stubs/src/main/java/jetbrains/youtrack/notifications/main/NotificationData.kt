// Stands in for the host's notification data: the issue it is about and the named values a
// template reads.
package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity

open class NotificationData(val issue: Entity? = null) {
    val rootMap: MutableMap<String, Any?> = linkedMapOf()

    open operator fun set(name: String, resource: Any?) {
        rootMap[name] = resource
    }

    operator fun get(name: String): Any? = rootMap[name]
}
