// Stands in for the host's bridge between a Kotlin entity type and its legacy persistent class:
// the entity type is the persistent class name without "Impl".
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import java.lang.reflect.ParameterizedType

abstract class XdLegacyEntityType<T : BasePersistentClassImpl, XD : XdEntity> : XdEntityType<XD>() {
    override val entityType: String by lazy {
        ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>).simpleName.removeSuffix("Impl")
    }

    @Suppress("UNCHECKED_CAST")
    val mpsType: T get() = DnqUtils.getPersistentClassInstance(null, entityType) as T
}

/** The store the legacy entity types live in; here there is only the one in-memory store. */
object LegacyStoreContainer
