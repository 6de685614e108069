// Stands in for the host's issue snapshot: the issue and its id as they were when taken.
package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class IssueSnapshotAdapter(val issue: Entity) {
    val id: String = (DnqUtils.getPersistentClassInstance(issue, "Issue") as IssueImpl).getId(issue)

    override fun toString() = id
}
