// Stands in for the host's cron job: the host schedules it on its cron with Spring's scheduler,
// and each run executes inside a session.
package jetbrains.charisma.scheduling

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.support.CronTrigger
import java.util.concurrent.ScheduledFuture

abstract class LocalCronScheduling {
    abstract val cron: String

    open fun shouldSchedule() = true

    abstract fun execute()

    private var scheduler: TaskScheduler? = null
    private var future: ScheduledFuture<*>? = null

    /** One run, as the scheduler makes it. */
    fun run() {
        DnqUtils.getTransientStore().transactional { execute() }
    }

    @Synchronized
    fun schedule(taskScheduler: TaskScheduler) {
        scheduler = taskScheduler
        if (shouldSchedule()) future = taskScheduler.schedule(::run, CronTrigger(cron.trim()))
    }

    /** Drops the planned run and plans again with the current cron. */
    @Synchronized
    fun reschedule() {
        future?.cancel(false)
        scheduler?.let { schedule(it) }
    }
}
