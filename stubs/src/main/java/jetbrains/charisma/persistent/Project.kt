// Stands in for the host's REST entity of a project.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class Project : DatabaseEntity() {
    /** The logged-in user may update a project when he may update the application. */
    fun canUpdate(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}
