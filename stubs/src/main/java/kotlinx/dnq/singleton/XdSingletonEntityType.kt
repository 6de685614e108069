// Stands in for the host's singleton entity type: the one entity is created on first use.
package kotlinx.dnq.singleton

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull

abstract class XdSingletonEntityType<XD : XdEntity>(override val entityType: String, storeContainer: Any) : XdEntityType<XD>() {
    abstract fun XD.initSingleton()

    fun get(): XD = DnqUtils.getTransientStore().transactional { all().firstOrNull() ?: new { initSingleton() } }
}
