// Stands in for the host's REST entity base: a wrapper of a stored entity, or an input whose
// values are kept on it, and the helpers that copy what an input provides.
package jetbrains.gap.resource

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.javaGetter

abstract class Entity {
    /** The stored entity this one wraps; null for an input built by a caller. */
    var stored: jetbrains.exodus.entitystore.Entity? = null

    /** Values set on an input through its property delegates, by property name. */
    val given = HashMap<String, Any?>()

    /**
     * Whether the input carries the property: set through a delegate, or a getter overridden by the
     * input's own class (the way a computed value comes in).
     */
    fun provides(property: KProperty1<*, *>): Boolean {
        val getter = property.javaGetter ?: return property.name in given
        return property.name in given || javaClass.getMethod(getter.name).declaringClass != getter.declaringClass
    }

    /** Takes values only from an input of this entity's kind. */
    open fun updateFrom(that: Entity) {
        if (!javaClass.isInstance(that)) throw BadRequestException("${that.javaClass.name} is not a ${javaClass.name}")
    }
}

interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
}

/** Throws Forbidden unless the entity, when secured, may be read (or changed). */
fun assertAllowed(entity: Any, update: Boolean) {
    if (entity is Secured && !(if (update) entity.canUpdate() else entity.canAccess())) throw ForbiddenException()
}

@Suppress("UNCHECKED_CAST")
fun <T : Entity, V> T.apply(that: Entity, prop: KMutableProperty1<T, V>) {
    if (that.provides(prop)) prop.set(this, prop.get(that as T))
}

@Suppress("UNCHECKED_CAST")
fun <T : Entity, V> T.apply(that: Entity, prop: KMutableProperty1<T, V>, transform: (T) -> V) {
    if (that.provides(prop)) prop.set(this, transform(that as T))
}

/** Merges the input's value of the property into this entity's own value of it. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity, V : Entity> T.update(that: Entity, prop: KProperty1<T, V>) {
    if (that.provides(prop)) prop.get(this).updateFrom(prop.get(that as T))
}
