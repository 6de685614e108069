// Stands in for the host's REST entity of a user.
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class User : DatabaseEntity() {
    companion object {
        /** The stored user an input refers to. */
        fun find(user: User): User = jetbrains.youtrack.gaprest.db.util.find(user)
    }
}
