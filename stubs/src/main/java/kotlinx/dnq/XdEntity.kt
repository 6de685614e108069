// Stands in for the host's Kotlin entity API: typed wrappers over the same in-memory store the
// legacy API uses, with the same entity types, property and link names.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import java.lang.reflect.ParameterizedType
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

abstract class XdEntity(val entity: Entity) {
    /**
     * Xodus-DNQ gives entityId as the store's EntityId object, while this stub gives the id's
     * string form, which Xodus-DNQ offers as xdId.
     */
    val entityId: String get() = entity.toIdString()

    open fun constructor() {}

    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity

    override fun hashCode() = entity.hashCode()
}

abstract class XdEntityType<XD : XdEntity> {
    abstract val entityType: String

    /** The wrapper class, read from the type arguments of the companion's superclass. */
    val xdClass: Class<*> by lazy {
        (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
                .map { it as Class<*> }.first { XdEntity::class.java.isAssignableFrom(it) }
    }

    init {
        XdModel.types += this
    }

    open fun new(init: XD.() -> Unit = {}): XD {
        @Suppress("UNCHECKED_CAST")
        val xd = DnqUtils.getTransientStore().newEntity(entityType).toXd<XdEntity>() as XD
        xd.constructor()
        xd.init()
        return xd
    }

    fun all(): XdMutableQuery<XD> = XdMutableQuery { DnqUtils.getTransientStore().getAll(entityType) }
}

/** The entity types the host knows; the start loads every wrapper class so each registers here. */
object XdModel {
    val types = CopyOnWriteArrayList<XdEntityType<*>>()

    fun typeOf(entityType: String) = types.firstOrNull { it.entityType == entityType }

    fun wrap(entity: Entity): XdEntity =
            typeOf(entity.type)!!.xdClass.getConstructor(Entity::class.java).newInstance(entity) as XdEntity

    /** Runs the wrapper's own before-flush check, for the entity types that have a wrapper. */
    fun beforeFlush(entity: Entity) {
        if (typeOf(entity.type) != null) wrap(entity).beforeFlush()
    }

    fun scan(vararg packages: String) {
        val scanner = object : ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: AnnotatedBeanDefinition) = true
        }
        scanner.addIncludeFilter(AssignableTypeFilter(XdEntity::class.java))
        packages.flatMap { scanner.findCandidateComponents(it) }.forEach { Class.forName(it.beanClassName) }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.wrap(this) as T

private class XdProp<T>(private val dbName: String?, private val read: (Any?, String) -> T) : ReadWriteProperty<XdEntity, T> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = read(thisRef.entity.getProperty(dbName ?: property.name), property.name)

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) = thisRef.entity.setProperty(dbName ?: property.name, value)
}

fun xdStringProp(): ReadWriteProperty<XdEntity, String?> = XdProp(null) { value, _ -> value as String? }

fun xdRequiredStringProp(): ReadWriteProperty<XdEntity, String> =
        XdProp(null) { value, name -> value as String? ?: throw IllegalStateException("Required property $name is not set") }

fun xdIntProp(): ReadWriteProperty<XdEntity, Int> = XdProp(null) { value, _ -> value as Int? ?: 0 }

fun xdLongProp(dbName: String? = null): ReadWriteProperty<XdEntity, Long> = XdProp(dbName) { value, _ -> value as Long? ?: 0L }

fun xdBooleanProp(): ReadWriteProperty<XdEntity, Boolean> = XdProp(null) { value, _ -> value as Boolean? ?: false }

private class XdLink<R : XdEntity, T>(
        private val write: (R, String, Entity?) -> Unit = { owner, name, target -> owner.entity.setLink(name, target) }
) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>) = thisRef.entity.getLink(property.name)?.toXd<XdEntity>() as T

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = write(thisRef, property.name, (value as XdEntity?)?.entity)
}

/**
 * This stub ignores entityType and onTargetDelete and checks nothing at flush, while in Xodus-DNQ
 * the delete policy applies and an unset required link fails the flush.
 */
fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL): ReadWriteProperty<R, T> = XdLink()

/**
 * Here too both arguments are ignored, so no delete policy applies, unlike Xodus-DNQ.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL): ReadWriteProperty<R, T?> = XdLink()

/**
 * Both arguments are ignored in this stub, while Xodus-DNQ uses the policy when the target is
 * deleted.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL): ReadOnlyProperty<R, XdMutableQuery<T>> =
        ReadOnlyProperty { owner, property -> XdMutableQuery { owner.entity.getLinks(property.name) } }

fun <R : XdEntity, T : XdEntity> xdChildren0_N(oppositeLink: KProperty1<T, R?>): ReadOnlyProperty<R, XdMutableQuery<T>> =
        ReadOnlyProperty { owner, property -> XdMutableQuery { owner.entity.getLinks(property.name) } }

fun <R : XdEntity, T : XdEntity> xdChild1(oppositeLink: KProperty1<T, R?>): ReadWriteProperty<R, T> =
        XdLink { owner, name, child -> AggregationAssociationSemantics.setOneToOne(owner.entity, name, oppositeLink.name, child) }

fun <R : XdEntity, P : XdEntity> xdParent(oppositeLink: KProperty1<P, XdMutableQuery<R>>): ReadWriteProperty<R, P> =
        XdLink { owner, name, parent -> AggregationAssociationSemantics.setManyToOne(parent, oppositeLink.name, name, owner.entity) }

@JvmName("xdParentOfOne")
fun <R : XdEntity, P : XdEntity> xdParent(oppositeLink: KProperty1<P, R?>): ReadWriteProperty<R, P> =
        XdLink { owner, name, parent -> AggregationAssociationSemantics.setOneToOne(parent, oppositeLink.name, name, owner.entity) }
