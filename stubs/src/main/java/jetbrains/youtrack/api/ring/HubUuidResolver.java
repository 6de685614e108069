// Stands in for the host's mapping from Hub user ids to users; the Hub stand-in uses entity ids.
package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class HubUuidResolver {
  public Entity resolveUser(String hubUuid) {
    return DnqUtils.getTransientStore().findById(hubUuid);
  }
}
