// Stands in for the host's REST property delegates: a wrapper reads and writes its stored entity,
// an input keeps the values set on it.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class Field<R : Entity, T>(
        private val default: T,
        private val read: (jetbrains.exodus.entitystore.Entity, String) -> T,
        private val write: (R, jetbrains.exodus.entitystore.Entity, String, T) -> Unit
) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val stored = thisRef.stored
        return if (stored != null) read(stored, property.name) else thisRef.given.getOrDefault(property.name, default) as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val stored = thisRef.stored
        if (stored != null) write(thisRef, stored, property.name, value) else thisRef.given[property.name] = value
    }
}

private inline fun <reified T> primitive(default: T) =
        Field<Entity, T>(default, { e, name -> e.getProperty(name) as T? ?: default }, { _, e, name, value -> e.setProperty(name, value) })

class StringField : Field<Entity, String?>(null, { e, name -> e.getProperty(name) as String? }, { _, e, name, value -> e.setProperty(name, value) }) {
    /** A read-only value backed by the stored property of another name. */
    fun <R : Entity> by(name: String): ReadOnlyProperty<R, String?> =
            ReadOnlyProperty { thisRef, property -> thisRef.stored?.getProperty(name) as String? ?: thisRef.given[property.name] as String? }
}

fun string() = StringField()

fun string(owner: Entity) = StringField()

fun boolean(): ReadWriteProperty<Entity, Boolean> = primitive(false)

fun boolean(owner: Entity) = boolean()

fun integer(owner: Entity): ReadWriteProperty<Entity, Int> = primitive(0)

abstract class PropertyDelegate<R, T> {
    abstract fun getValue(thisRef: R, property: KProperty<*>): T

    abstract fun setValue(thisRef: R, property: KProperty<*>, value: T)
}

/** A computed property: a wrapper asks the plug-in's delegate, an input keeps its own value. */
fun <R : Entity, T> delegate(factory: () -> PropertyDelegate<R, T>): ReadWriteProperty<R, T> {
    val computed by lazy(factory)
    return object : ReadWriteProperty<R, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: R, property: KProperty<*>): T =
                if (thisRef.stored != null) computed.getValue(thisRef, property) else thisRef.given[property.name] as T

        override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
            if (thisRef.stored != null) computed.setValue(thisRef, property, value) else thisRef.given[property.name] = value
        }
    }
}

fun <R : Entity, T> nullableDelegate(factory: () -> PropertyDelegate<R, T?>): ReadWriteProperty<R, T?> = delegate(factory)
