// Stands in for the host's issue snapshot: the issue's id as it was when taken.
package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class IssueSnapshotAdapter(issue: Entity) {
    val id: String = (DnqUtils.getPersistentClassInstance(issue, "Issue") as IssueImpl).getId(issue)

    override fun toString() = id
}
