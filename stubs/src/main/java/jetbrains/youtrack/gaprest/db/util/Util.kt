// Stands in for the host's REST helpers over the entity store: Kotlin-entity-backed REST entities,
// reference resolution, link copying and the read-only check.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KMutableProperty1

abstract class XdDatabaseEntity : DatabaseEntity() {
    abstract fun getXdEntity(): XdEntity
}

/** The stored entity an input refers to by id. */
inline fun <reified T : DatabaseEntity> find(incoming: T): T {
    val id = incoming.id ?: throw BadRequestException("${T::class.java.simpleName} without id")
    return XodusDatabase.wrap(T::class.java, transientEntityStore.findById(id) ?: throw NotFoundException("No entity $id"))
}

/** Links this entity to the stored entity the input's link refers to, when the input has the link. */
@Suppress("UNCHECKED_CAST")
inline fun <T : Entity, reified L : DatabaseEntity> T.applyLink(that: Entity, prop: KMutableProperty1<T, L?>) {
    if (that.provides(prop)) prop.set(this, prop.get(that as T)?.let { find(it) })
}

/** Refuses changes while the host runs read-only (system property standin.readOnly). */
fun assertReadOnly() {
    if (java.lang.Boolean.getBoolean("standin.readOnly")) throw ForbiddenException("The application is read-only")
}
