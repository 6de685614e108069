/*
 * Serves the mailbox integration limits as JSON; each GET builds a new
 * MailboxIntegrationLimitations, so values are read again per request.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.gap.resource.components.EntityGetter

@Path("admin/integrations/mailbox/limitation")
@Produces("application/json")
class LimitationResource() :EntityGetter<MailboxIntegrationLimitations>{
    override fun doGet(): MailboxIntegrationLimitations? = MailboxIntegrationLimitations()

}
