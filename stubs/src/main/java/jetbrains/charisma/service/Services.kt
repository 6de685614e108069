// Stands in for the host's Kotlin accessors of its services.
package jetbrains.charisma.service

import jetbrains.springframework.configuration.runtime.ServiceLocator

val userProfileService: UserProfileService get() = ServiceLocator.getBean("userProfileService") as UserProfileService
