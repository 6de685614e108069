// Stands in for the host's REST transaction filter: aborting drops the changes the request's
// session has made so far.
package jetbrains.mps.webr.rpc.rest.filter.runtime;

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.glassfish.jersey.server.ContainerRequest;

public class TransactionalResourceFilter {
  public static void abortSession(ContainerRequest request) {
    TransientSessionImpl session = DnqUtils.getTransientStore().getCurrentSession();
    if (session != null) {
      session.revert();
    }
  }
}
