// Stands in for the host's REST entity that is the one value of its resource.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity

abstract class SingletonEntity : Entity()
