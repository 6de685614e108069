/*
 * Maps javax.mail MessagingException to a silent error response tagged mailing_error for
 * YouTrack's gap REST layer.
 */
package jetbrains.youtrack.mailbox.rest

import javax.mail.MessagingException

import jetbrains.youtrack.gaprest.mappers.SilentExceptionMapper
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

open class MailingExceptionMapper : SilentExceptionMapper<MessagingException>("mailing_error"),
        YouTrackGapExceptionMapper
