// Stands in for the host's Kotlin wrappers of its own entity types.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdUser>() {
        override val entityType = "User"
    }

    val login by xdStringProp()
    val email by xdStringProp()
    val fullName by xdStringProp()
    val visibleName: String get() = fullName ?: login!!
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProject>() {
        override val entityType = "Project"
    }
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssue>() {
        override val entityType = "Issue"
    }

    val project: XdProject by xdLink1(XdProject)
    val comments: XdQuery<XdIssueComment> get() = XdQuery { entity.getLinks("comments") }
    val idReadable: String get() = issueClass.getId(entity)
}

class XdIssueComment(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssueComment>() {
        override val entityType = "IssueComment"
    }

    val issue: XdIssue by xdLink1(XdIssue)

    fun isAccessible(operation: Operation, user: XdUser) = issueClass.isAccessible(operation, user.entity, issue.entity)
}

private val issueClass get() = DnqUtils.getPersistentClassInstance(null, "Issue") as IssueImpl
