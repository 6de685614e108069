// Stands in for the host's generic REST resource over one entity type: list, get, create, update
// and delete, each in a transaction, with the resource's and each entity's access checks.
package jetbrains.youtrack.gaprest.db.resource

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.assertAllowed
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam

abstract class XodusRootEntitySequenceResource(
        private val store: TransientEntityStoreImpl,
        mapping: Array<Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>>
) {
    private val persistentClass = mapping[0].first
    private val entityClass = mapping[0].second
    /** The entity type the persistent class serves: its name without "Impl", as the host names them. */
    private val type = persistentClass.simpleName.removeSuffix("Impl")

    abstract fun assertAccess()

    abstract fun assertUpdateAccess()

    @GET
    fun list(): List<DatabaseEntity> = store.transactional {
        assertAccess()
        store.getAll(type).map(::wrap).filter { it !is jetbrains.gap.resource.Secured || it.canAccess() }
    }

    @GET
    @Path("{id}")
    fun get(@PathParam("id") id: String): DatabaseEntity = store.transactional {
        assertAccess()
        load(id).also { assertAllowed(it, false) }
    }

    /** Creates the entity through its persistent class, then takes the input's values. */
    @POST
    fun create(input: DatabaseEntity): DatabaseEntity = store.transactional {
        assertUpdateAccess()
        wrap(persistentClass.getMethod("constructor").invoke(null) as Entity).also {
            it.updateFrom(input)
            assertAllowed(it, true)
        }
    }

    @POST
    @Path("{id}")
    fun update(@PathParam("id") id: String, input: DatabaseEntity): DatabaseEntity = store.transactional {
        assertUpdateAccess()
        load(id).also {
            assertAllowed(it, true)
            it.updateFrom(input)
        }
    }

    @DELETE
    @Path("{id}")
    fun delete(@PathParam("id") id: String) {
        store.transactional {
            assertUpdateAccess()
            doDelete(load(id).also { assertAllowed(it, true) })
        }
    }

    open fun doDelete(entity: DatabaseEntity) {
        EntityOperations.remove(entity.entity)
    }

    private fun wrap(entity: Entity) = XodusDatabase.wrap(entityClass, entity)

    private fun load(id: String) = wrap(store.findById(id)?.takeIf { store.instanceOf(it, type) } ?: throw NotFoundException("No $type $id"))
}

/** Serves a link's children as a nested collection of the parent's resource. */
class ChildLinkSequenceResourceFactory
