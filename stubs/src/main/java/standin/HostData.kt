// Stands in for the host's own entities that it hands out as beans, created on first use.
package standin

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

object HostData {
    private val store get() = DnqUtils.getTransientStore()

    /** SMTP on; the sender address and the base URL can be set by system properties. */
    @JvmStatic
    fun notificationsConfig(): Entity = store.transactional {
        store.getAll("NotificationsConfig").firstOrNull() ?: store.newEntity("NotificationsConfig").apply {
            setProperty("enableSmtp", true)
            setProperty("smtpFrom", System.getProperty("standin.smtpFrom", "notifications@localhost"))
            setProperty("baseUrl", System.getProperty("standin.baseUrl", "http://localhost:8080"))
        }
    }

    /** The user that takes over what a deleted user leaves behind. */
    @JvmStatic
    fun deletedUser(): Entity = store.transactional {
        store.getAll("User").firstOrNull { it.getProperty("login") == "deleted_user" } ?: UserImpl.create("deleted_user", null, "Deleted User")
    }
}
