/*
 * Looks up the localizer and command service beans by name from the service locator and casts each
 * to its interface type.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.CommandService

fun getLocalizer(): Localizer = ServiceLocator.getBean("localizer") as Localizer
fun getCommandService(): CommandService = ServiceLocator.getBean("commandService") as CommandService
