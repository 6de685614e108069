/*
 * Exposes the mailbox cron expression as a REST entity backed by the stored mailbox settings.
 * Viewing it needs the admin read permission, and changing it needs the admin update permission.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity as GapEntity
import jetbrains.gap.resource.Secured as GapSecured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings
import kotlinx.dnq.toXd

open class CronSettings : XdDatabaseEntity(), GapSecured {
    var cronExpression by string()
    /**
     * Computed from the scheduling options when the instance is built and not copied by
     * updateFrom.
     */
    val minCronIntervalForHosted = SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack()

    override fun getXdEntity(): XdMailboxSettings = entity.toXd()

    override fun updateFrom(that: GapEntity) {
        super.updateFrom(that)
        // Copies cronExpression from the incoming entity after the base class update runs.
        apply(that, CronSettings::cronExpression)
    }

    override fun canAccess(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)

    override fun canUpdate(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}
