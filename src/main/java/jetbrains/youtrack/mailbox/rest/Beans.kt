package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle

/**
 * Resolved by bean name on each call. A bean of another type fails the cast.
 */
fun getMailboxLifecycle(): MailboxLifecycle = ServiceLocator.getBean("mailboxLifecycle") as MailboxLifecycle

fun getUserActionJobContainer(): UserActionJobContainer = ServiceLocator.getBean("userActionJobContainer") as UserActionJobContainer
