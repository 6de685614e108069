/*
 * Exposes a mail rule's sender policy as a REST entity: reads come from the rule's persistent
 * class through the delegates, and writes go through updateFrom, which resolves the incoming user
 * and stores it together with the policy. Access checks are handed to the MailRule that wraps the
 * same stored entity.
 */
package jetbrains.youtrack.mailbox.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl
import kotlin.reflect.KProperty

open class FromPolicy() : MpsDatabaseEntity(), Secured{
    // Read-only delegates; changes are applied through updateFrom
    var user: User? by nullableDelegate {
        object : PropertyDelegate<FromPolicy, User?>() {
            /**
             * Wraps the stored user for REST output; when the persistent class returns null, the
             * property is null.
             */
            override fun getValue(thisRef: FromPolicy, property: KProperty<*>): User? =
                mpsClass.getFromPolicyUser(entity)?.let { XodusDatabase.wrap(User::class.java, it) }

            override fun setValue(thisRef: FromPolicy, property: KProperty<*>, value: User?) {
                throw UnsupportedOperationException()
            }
        }
    }

    var policy: String by delegate {
        object : PropertyDelegate<FromPolicy, String>() {
            override fun getValue(thisRef: FromPolicy, property: KProperty<*>): String =
                mpsClass.getFromPolicyPresentation(entity)

            override fun setValue(thisRef: FromPolicy, property: KProperty<*>, value: String) {
                throw UnsupportedOperationException()
            }
        }
    }

    override fun getMpsClass(): MailRuleImpl =
        (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(MailRuleImpl::class.java) as MailRuleImpl

    override fun updateFrom(that: Entity) {
        // An incoming entity of any other type is ignored without error.
        if (that is FromPolicy) {
            // The incoming user is looked up with User.find so its stored entity can be passed on;
            // a null incoming user passes null.
            val user = if (that.user != null) User.find(that.user!!) else null
            // Policy and user are written in one call, so the incoming policy string is applied
            // whenever the user is.
            mpsClass.setFromPolicyFromPresentationAndUser(that.policy, user?.entity, entity)
        }
    }

    /**
     * Kept out of JSON; it rewraps the same entity as a MailRule, so policy and rule refer to one
     * stored record.
     */
    @get:JsonIgnore
    val mailRule: MailRule
        get() = XodusDatabase.wrap(MailRule::class.java, entity)

    /**
     * Both permissions follow the owning mail rule's.
     */
    override fun canAccess(): Boolean = mailRule.canAccess()
    override fun canUpdate(): Boolean = mailRule.canUpdate()
}
