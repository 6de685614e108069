// Stands in for the host's stored file: the attachments made from mail parts.
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Registers as "PersistentFile" on run; isImage accepts any-case "image/" content types.
 */
public class PersistentFileImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("PersistentFile", this);
  }

  public String getName(Entity file) {
    return (String) file.getProperty("name");
  }

  public boolean isImage(Entity file) {
    String contentType = (String) file.getProperty("contentType");
    return contentType != null && contentType.toLowerCase().startsWith("image/");
  }
}
