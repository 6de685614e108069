// Stands in for the host's REST entity over a legacy persistent class; a Java getter, so callers
// read it as the property mpsClass.
package jetbrains.youtrack.gaprest.db;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

public abstract class MpsDatabaseEntity extends DatabaseEntity {
  public abstract BasePersistentClassImpl getMpsClass();
}
