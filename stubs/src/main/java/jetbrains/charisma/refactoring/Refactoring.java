// Stands in for the host's upgrade step; the start applies each one that should apply.
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class Refactoring {
  public abstract void apply(Entity metaData);

  public String getName() {
    return getClass().getSimpleName();
  }

  /** True until the application metadata records this refactoring as applied. */
  public boolean shouldApply(Entity metaData) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).isApplied(getName(), metaData);
  }
}
