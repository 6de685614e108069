/*
 * Maps Spring's MailParseException to a silent error response tagged mailing_error for YouTrack's
 * gap REST layer.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.youtrack.gaprest.mappers.SilentExceptionMapper
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

import org.springframework.mail.MailParseException

open class SpringMailingExceptionMapper : SilentExceptionMapper<MailParseException>("mailing_error"),
        YouTrackGapExceptionMapper
