// Stands in for the host's application metadata: the names of the refactorings already applied.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Arrays;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("ApplicationMetaData", this);
  }

  public void saveAsAppliedRefactoring(String name, Entity metaData) {
    if (!isApplied(name, metaData)) {
      Object applied = metaData.getProperty("appliedRefactorings");
      metaData.setProperty("appliedRefactorings", applied == null ? name : applied + "," + name);
    }
  }

  public boolean isApplied(String name, Entity metaData) {
    Object applied = metaData.getProperty("appliedRefactorings");
    return applied != null && Arrays.asList(((String) applied).split(",")).contains(name);
  }
}
