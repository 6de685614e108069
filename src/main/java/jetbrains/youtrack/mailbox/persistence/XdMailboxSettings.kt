/*
 * Holds the single stored mailbox settings record, whose cron expression is set to hourly when it
 * is first created and is checked on every flush.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.charisma.persistent.CronValidator
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdMailboxSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdMailboxSettings>("MailboxSettings", LegacyStoreContainer) {
        override fun XdMailboxSettings.initSingleton() {
            cronExpression = "0 0 * * * ?" // every hour
        }
    }

    var cronExpression by xdRequiredStringProp()

    private val cronValidator: CronValidator get() = ServiceLocator.getBean("cronValidator") as CronValidator

    /**
     * Because the check happens here, a bad expression is rejected when the change is flushed, not
     * when cronExpression is assigned. The validator bean is fetched on each call.
     */
    override fun beforeFlush() {
        cronValidator.assertValidCronExpression(cronExpression)
    }
}
