package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle

/**
 * Resolved by bean name on each read. A bean of another type fails the cast.
 */
val mailboxLifecycle: MailboxLifecycle get() = ServiceLocator.getBean("mailboxLifecycle") as MailboxLifecycle

val userActionJobContainer: UserActionJobContainer get() = ServiceLocator.getBean("userActionJobContainer") as UserActionJobContainer
