// Stands in for the host's Kotlin queries over the in-memory store.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

open class XdQuery<T : XdEntity>(val entities: () -> Iterable<Entity>)

/**
 * Unlike Xodus-DNQ's XdMutableQuery, this stub has no add or remove, so it can only read links.
 */
class XdMutableQuery<T : XdEntity>(entities: () -> Iterable<Entity>) : XdQuery<T>(entities)

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities().asSequence().map { it.toXd<T>() }

fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()

infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.eq(value: T?): NodeBase = LinkEqual(name, value?.entity)

fun <T : XdEntity> XdEntityType<T>.query(clause: NodeBase): XdQuery<T> = XdQuery { QueryOperations.query(null, entityType, clause) }
