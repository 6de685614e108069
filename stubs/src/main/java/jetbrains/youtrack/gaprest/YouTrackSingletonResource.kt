// Stands in for the host's resource of one stored entity: get and update it, in a transaction, with
// the entity's access checks.
package jetbrains.youtrack.gaprest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.assertAllowed
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import javax.ws.rs.GET
import javax.ws.rs.POST
import kotlin.reflect.KClass

val transientEntityStore: TransientEntityStoreImpl get() = TransientEntityStoreImpl.getInstance()

abstract class YouTrackSingletonResource<T : DatabaseEntity>(private val kClass: KClass<T>) {
    abstract fun getValue(): TransientEntity

    @GET
    fun get(): T = transientEntityStore.transactional { value(false) }

    @POST
    fun update(input: T): T = transientEntityStore.transactional { value(true).also { it.updateFrom(input) } }

    private fun value(update: Boolean) = XodusDatabase.wrap(kClass.java, getValue()).also { assertAllowed(it, update) }
}
