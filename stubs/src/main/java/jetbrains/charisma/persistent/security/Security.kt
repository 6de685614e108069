// Stands in for the host's permission checks on the logged-in user.
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import javax.ws.rs.ForbiddenException

fun Entity.hasPermission(permission: Permission): Boolean =
        (DnqUtils.getPersistentClassInstance(this, "User") as UserImpl).hasPermission(permission, this)

/** Refuses the request unless access was granted. */
fun Boolean.assertAccess() {
    if (!this) throw ForbiddenException()
}
