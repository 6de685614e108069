// Stands in for the host's Kotlin accessor of its statistics service.
package jetbrains.youtrack.api.statistics

import jetbrains.springframework.configuration.runtime.ServiceLocator

val statisticsService: StatisticsService get() = ServiceLocator.getBean("statService") as StatisticsService
