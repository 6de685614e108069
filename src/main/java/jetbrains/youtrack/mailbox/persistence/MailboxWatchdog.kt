/*
 * Keeps a record of open mail stores and closes any that stay open too long. watchFor stores each
 * store with its start time and the current servlet context, and adds a listener that drops the
 * entry when the connection closes. After init, a single scheduled thread runs
 * checkHangedConnections and closes the stores that are past the timeout. The map is shared
 * between calling threads and that thread, so it is a ConcurrentHashMap.
 */
package jetbrains.youtrack.mailbox.persistence

import com.sun.mail.pop3.close
import mu.KLogging
import org.apache.log4j.MDC
import webr.framework.controller.WebLocalScope
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.mail.Store
import javax.mail.event.ConnectionAdapter
import javax.mail.event.ConnectionEvent
import javax.servlet.ServletContext

open class MailboxWatchdog : jetbrains.youtrack.mailbox.persistent.MailboxWatchdog {

    companion object : KLogging() {
        const val WATCHDOG_CHECK_INTERVAL = 10L // ten mins

        const val HANGED_CONNECTION_TIMEOUT = "jetbrains.youtrack.mailbox.watchdog.timeout"
    }

    /**
     * Read from the system property on every access, in milliseconds. With no property the timeout
     * is 30 minutes, which is 1,800,000 ms. A non-numeric value throws NumberFormatException.
     */
    private val hangedConnectionTimeout: Long
        get() {
            val timeout = System.getProperty(HANGED_CONNECTION_TIMEOUT)
            return timeout?.toLong() ?: TimeUnit.MINUTES.toMillis(30)
        }

    data class ConnectionStartWithServletContext(val startTime: Long, val context: ServletContext)

    private val data = ConcurrentHashMap<Store, ConnectionStartWithServletContext>()
    private val executor = Executors.newSingleThreadScheduledExecutor()

    @PostConstruct
    open fun init() {
        /**
         * The first check runs 10 minutes after init, and each later check starts 10 minutes after
         * the previous one ends.
         */
        executor.scheduleWithFixedDelay(::checkHangedConnections, WATCHDOG_CHECK_INTERVAL, WATCHDOG_CHECK_INTERVAL, TimeUnit.MINUTES)
    }

    @PreDestroy
    open fun destroy() {
        executor.shutdownNow()
    }

    override fun watchFor(store: Store) {
        // The context is captured here because the checker thread lacks the web scope and needs it
        // later for MDC.
        val servletContext = WebLocalScope.getContainer().context
        data[store] = ConnectionStartWithServletContext(System.currentTimeMillis(), servletContext)

        // Stores that close normally leave the map through this listener, so the checker never
        // sees them.
        store.addConnectionListener(object : ConnectionAdapter() {
            override fun closed(e: ConnectionEvent) {
                try {
                    unwatch(e.source as Store)
                } catch (t: Throwable) {
                    logger.error(t) { "Exception in store connection listener" }
                }
            }
        })
    }

    private fun unwatch(store: Store) {
        data.remove(store)
    }


    private fun checkHangedConnections() {
        val now = System.currentTimeMillis()
        data.forEach { store, connectionStart ->
            val startedTM = connectionStart.startTime
            try {
                // MDC is filled for each entry so that warnings carry that store's context and
                // domain. The finally block clears it so values don't leak to the next entry.
                MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, connectionStart.context)
                MDC.put("domain", connectionStart.context.getInitParameter("domain"))
                // With the default timeout, a store started at 0 and checked at 1,900,000 ms is
                // past 1,800,000 ms and gets closed.
                if ((now - startedTM) > hangedConnectionTimeout) {
                    logger.warn { "Found hanged mailbox store with start time : " + Date(startedTM) }
                    try {
                        // The entry is removed before closing, so a failing close is logged once
                        // and not retried on later checks.
                        data.remove(store)
                        close(store)
                        logger.warn { "Successfully closed hanged mailbox store" }
                    } catch (e: Throwable) {
                        logger.warn(e) { "Caught exception during terminating of hanged store" }
                    }
                }
            } finally {
                MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
                MDC.remove("domain")
            }
        }
    }

}
