/*
 * Exposes the mail rules as a root entity sequence, pairing the MailRuleImpl persistent class with
 * its MailRule REST type over the shared transient entity store.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.Path

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl

@Path("admin/integrations/mailbox/rules")
class MailRulesResource() : XodusRootEntitySequenceResource(transientEntityStore, arrayOf(MailRuleImpl::class.java to MailRule::class.java)) {

    /**
     * Reading requires the logged-in user to hold ADMIN_READ_APP.
     */
    override fun assertAccess() {
        loggedInUser.hasPermission(Permission.ADMIN_READ_APP).assertAccess()
    }
    /**
     * Changes are checked against a separate permission, ADMIN_UPDATE_APP.
     */
    override fun assertUpdateAccess() {
        loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP).assertAccess()
    }
}
