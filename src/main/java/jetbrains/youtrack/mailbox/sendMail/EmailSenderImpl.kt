/*
 * Builds outgoing notification mail and hands each message to an
 * UnregisteredUserEmailNotificationJob, which is scheduled to do the actual sending. sendMail
 * takes raw address strings, adds the common headers and a fresh message id, and threads the mail
 * under the seen message for the issue when one exists. sendAdminMail renders a message-limit
 * notice for an admin from two templates. It sends that notice only when the admin has email
 * notifications on and a non-blank address. Both paths get their standard headers from
 * createYouTrackHeaders, which reads the base URL from the notifications config on every call.
 */
package jetbrains.youtrack.mailbox.sendMail

import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.sending.MessageIdUtils
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

import mu.KLogging

import org.joda.time.format.DateTimeFormat
import org.springframework.stereotype.Service

@Service("emailSender")
class EmailSenderImpl : EmailSender {

    /**
     * Returns a new insertion-ordered map on each call, so sendMail can add In-Reply-To without
     * affecting any other mail. Only the host part of the base URL is kept for X-YouTrack-Host;
     * the scheme, port and path are dropped.
     */
    private fun createYouTrackHeaders() : MutableMap<String, String> {
        val rv = linkedMapOf<String, String>()
        rv["X-Mailer"] = "YouTrack"
        rv["Auto-Submitted"] = "auto-generated"
        val baseUrl = (notificationsConfig as Entity).toXd<XdNotificationsConfig>().baseUrl
        val baseUrlHost = try {
            URL(baseUrl).host
        } catch (e : MalformedURLException) {
            // A base URL that cannot be parsed is logged, and the host header is left out rather
            // than failing the send.
            logger.warn {"Can't parse host value from base URL $baseUrl"}
            null
        }
        if (baseUrlHost != null) {
            rv["X-YouTrack-Host"] = baseUrlHost
        }
        return rv
    }

    override fun sendMail(relatedIssue: Entity?, fromPersonal: String?, fromEmail: String, toEmails: String, ccEmails: String?, subject: String, body: String) {
        val headers : MutableMap<String, String> = createYouTrackHeaders()

        // The id is generated before threading because the same value is appended to relatedIds
        // and later sent as the Message-ID header.
        val messageId : String = MessageIdUtils.generateIssueId()
        // Thread the mail under the message already seen for this issue, if any, and remember the new id
        val relatedMessage = relatedIssue?.let { XdSeenMessage.Companion.query(XdSeenMessage::issue eq it.toXd<XdIssue>()).firstOrNull() }?.apply {
            // Message ids in In-Reply-To are written inside angle brackets, as RFC 5322 requires.
            headers[IN_REPLY_TO_HEADER] = "<${id}>"
            // relatedIds is a space-separated list with a leading space. Starting from null,
            // adding m1 gives " m1", and then adding m2 gives " m1 m2". With no issue or no seen message, no
            // threading header is added and nothing is recorded.
            if (relatedIds == null) {
                relatedIds = ""
            }
            relatedIds += " " + messageId
        }

        // toPersonal is null here, so recipients get no display name; the job splits toEmails and
        // ccEmails on commas.
        UnregisteredUserEmailNotificationJob(fromEmail, fromPersonal, toEmails, null, ccEmails, subject, body, messageId, headers).schedule()
    }

    override fun sendAdminMail(fromPersonal: String?, fromEmail: String, admin: Entity, limit : Int, nextResetTimestamp: Long) {
        val messageId = MessageIdUtils.generateIssueId()

        // The next reset time is shown in the admin's own profile time zone, formatted as a full
        // English date-time.
        val profile = userProfileService.getGeneralUserProfile(admin)
        val profileTimeZone = profile.getTimeZone()
        val nextReset: String = DateTimeOperations.print(DateTimeOperations.convert(nextResetTimestamp, profileTimeZone),
                DateTimeFormat.fullDateTime(), Locale.ENGLISH)

        // The limit, the formatted reset time and the support address go into the root map that
        // both templates below are rendered from.
        val data = NotificationData()
        with(data) {
            set(LIMIT_REFERENCE, limit)
            set(NEXT_RESET_REFERENCE, nextReset)
            set(SUPPORT_EMAIL_REFERENCE, ConfigurationUtil.getSupportEmail())
        }

        val subject = templateRenderer.render(data.rootMap, "workflow_message_limit_subject.ftl")
        val content = templateRenderer.render(data.rootMap, "workflow_message_limit_email.ftl")

        val xdUser = admin.toXd<XdUser>()
        // If the check fails, the rendered mail is dropped without logging; when it passes, the
        // email is non-blank, so the !! below cannot throw.
        if (isEmailEnabled(xdUser)) {
            UnregisteredUserEmailNotificationJob(fromEmail, fromPersonal,
                    xdUser.email!!, xdUser.visibleName, null, subject, content, messageId, createYouTrackHeaders()).schedule()
        }
    }

    private fun isEmailEnabled(xdUser: XdUser) : Boolean {
        // Both the profile setting and a non-blank address are required; a null email counts as
        // blank.
        val emailNotificationsEnabled = userProfileService.getNotificationsProfile(xdUser.entity).isEmailNotificationsEnabled
        return emailNotificationsEnabled && !xdUser.email.isNullOrBlank()
    }

    /**
     * The companion supplies the logger that createYouTrackHeaders uses for its warning.
     */
    companion object : KLogging()  {
        private const val IN_REPLY_TO_HEADER = "In-Reply-To"
        private const val LIMIT_REFERENCE = "limit"
        private const val NEXT_RESET_REFERENCE = "next_reset"
        private const val SUPPORT_EMAIL_REFERENCE = "support_email"
    }
}
