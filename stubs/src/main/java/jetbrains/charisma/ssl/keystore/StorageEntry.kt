// Stands in for the host's REST entity of a key store entry.
package jetbrains.charisma.ssl.keystore

import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class StorageEntry : DatabaseEntity()
