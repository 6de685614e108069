// Stands in for the host's REST entities backed by the entity store, and their wrapping.
package jetbrains.youtrack.gaprest.db

import jetbrains.gap.resource.Entity

abstract class DatabaseEntity : Entity() {
    /** The stored entity's id, or for an input the id of the stored entity it refers to. */
    var id: String? = null
        get() = stored?.toIdString() ?: field

    val entity: jetbrains.exodus.entitystore.Entity
        get() = stored ?: throw IllegalStateException("${javaClass.simpleName} input wraps no stored entity")
}

abstract class EnumEntity : MpsDatabaseEntity()

object XodusDatabase {
    /** A new REST entity of the class, wrapping the stored entity. */
    @JvmStatic
    fun <T : DatabaseEntity> wrap(cls: Class<T>, entity: jetbrains.exodus.entitystore.Entity): T =
            cls.getDeclaredConstructor().newInstance().also { it.stored = entity }
}
