// Stands in for the host's Kotlin accessors of its main services.
package jetbrains.charisma.main

import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getPrincipalManager() = ServiceLocator.getBean("principalManager") as PrincipalManager
