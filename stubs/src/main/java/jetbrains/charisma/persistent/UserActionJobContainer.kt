// Stands in for the host's background jobs that users start: one job per description at a time.
package jetbrains.charisma.persistent

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

class UserActionJobContainer {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "user-action-jobs").apply { isDaemon = true } }
    private val jobs = ConcurrentHashMap<String, Future<*>>()

    /** The running job of that description, or the given job started on the job thread. */
    fun getOrCreateJob(job: Runnable, description: String): Future<*> =
            jobs.compute(description) { _, running -> if (running != null && !running.isDone) running else executor.submit(job) }!!

    fun shutdown() = executor.shutdown()
}
