// Stands in for the host's notification settings: SMTP switch, sender address and base URL.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdStringProp

class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdNotificationsConfig>() {
        override val entityType = "NotificationsConfig"
    }

    val baseUrl by xdStringProp()
}
