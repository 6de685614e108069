// Stands in for the host's Kotlin accessors of the current user and the notification settings.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator

val loggedInUserOrNull: Entity? get() = (ServiceLocator.getBean("currentUser") as CurrentUserProvider).get()

val loggedInUser: Entity get() = loggedInUserOrNull ?: throw IllegalStateException("No user is logged in")

val notificationsConfig: Any get() = ServiceLocator.getBean("notificationsConfig")
