// Stands in for the host's typed entity listener; the start registers each listener bean.
package jetbrains.youtrack.persistent.listeners

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import java.lang.reflect.ParameterizedType

abstract class LocalXdListener<XD : XdEntity> {
    open fun updatedSync(old: XD, current: XD) {}

    fun register(store: TransientEntityStoreImpl) {
        val xdClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        store.addListener(XdModel.types.first { it.xdClass == xdClass }.entityType, object : EntityAdapter<Entity>() {
            override fun updatedSync(old: Entity, current: Entity) = this@LocalXdListener.updatedSync(old.toXd(), current.toXd())
        })
    }
}
