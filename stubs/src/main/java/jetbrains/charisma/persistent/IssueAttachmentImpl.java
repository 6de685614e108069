// Stands in for the host's attachment factory: a stored file with its name, type and content.
package jetbrains.charisma.persistent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueAttachmentImpl {
  public static Entity constructor(InputStream content, String fileName, String charset, String contentType) {
    Entity file = DnqUtils.getTransientStore().newEntity("PersistentFile");
    file.setProperty("name", fileName);
    file.setProperty("contentType", contentType);
    try (InputStream in = content) {
      file.setProperty("content", in.readAllBytes());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return file;
  }
}
