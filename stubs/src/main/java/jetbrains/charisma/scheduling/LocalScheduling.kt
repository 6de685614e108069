// Stands in for the host's scheduling log.
package jetbrains.charisma.scheduling

import mu.KLogging

class LocalScheduling {
    companion object : KLogging()
}
