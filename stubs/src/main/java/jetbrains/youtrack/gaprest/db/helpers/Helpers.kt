// Stands in for the host's REST link delegates: links of the wrapped entity, seen as REST entities.
package jetbrains.youtrack.gaprest.db.helpers

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.Field
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.EnumEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildLinkSequenceResourceFactory
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

fun <T : DatabaseEntity> directed(kClass: KClass<T>): ReadWriteProperty<Entity, T?> =
        Field(null, { e, name -> e.getLink(name)?.let { XodusDatabase.wrap(kClass.java, it) } }, { _, e, name, value -> e.setLink(name, value?.entity) })

fun <T : DatabaseEntity> directed(owner: Entity, kClass: KClass<T>) = directed(kClass)

fun <T : EnumEntity> directed_enum(owner: Entity, kClass: KClass<T>) = directed(kClass)

/** The parent end of a parent-children link; setting it moves the child to the new parent. */
inline fun <reified P : DatabaseEntity, C> parent_many(children: KMutableProperty1<P, Collection<C>>): ReadWriteProperty<Entity, P?> =
        Field(null, { e, name -> e.getLink(name)?.let { XodusDatabase.wrap(P::class.java, it) } },
                { _, e, name, parent -> AggregationAssociationSemantics.setManyToOne(parent?.entity, children.name, name, e) })

class ChildMany<P : DatabaseEntity, C : DatabaseEntity>(private val childClass: KClass<C>, private val parent: KMutableProperty1<C, P?>) {
    /** The children; setting them makes this entity their parent. */
    fun resource(factory: ChildLinkSequenceResourceFactory): ReadWriteProperty<P, Collection<C>> =
            Field(emptyList(), { e, name -> e.getLinks(name).map { XodusDatabase.wrap(childClass.java, it) } },
                    { owner, _, _, children -> children.forEach { parent.set(it, owner) } })
}

fun <P : DatabaseEntity, C : DatabaseEntity> child_many(owner: P, childClass: KClass<C>, parentProp: KMutableProperty1<C, P?>) =
        ChildMany(childClass, parentProp)
