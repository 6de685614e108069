/*
 * Serves the single mailbox settings record as JSON at admin/integrations/mailbox/cron, with
 * getValue supplying the database entity rendered through CronSettings.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings

@Path("admin/integrations/mailbox/cron")
@Produces(APPLICATION_JSON)
class CronSettingsResource : YouTrackSingletonResource<CronSettings>(CronSettings::class) {
    override fun getValue(): TransientEntity = XdMailboxSettings.get().entity as TransientEntity
}
