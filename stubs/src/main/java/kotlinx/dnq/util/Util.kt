// Stands in for the host's change tracking helper.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

fun XdEntity.hasChanges(property: KProperty1<*, *>): Boolean = (entity as TransientEntity).hasChanges(property.name)
