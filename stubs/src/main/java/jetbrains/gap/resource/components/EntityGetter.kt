// Stands in for the host's single-value GET endpoint: serves doGet() to those who may read it.
package jetbrains.gap.resource.components

import jetbrains.gap.resource.assertAllowed
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException

interface EntityGetter<T : Any> {
    fun doGet(): T?

    @GET
    fun get(): T = DnqUtils.getTransientStore().transactional {
        (doGet() ?: throw NotFoundException()).also { assertAllowed(it, false) }
    }
}
