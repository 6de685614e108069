// Stands in for the host's transaction runner: joins the thread's session or opens one.
package jetbrains.teamsys.dnq.runtime.txn;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class _Txn {
  public static void run(_FunctionTypes._void_P0_E0 body) {
    DnqUtils.getTransientStore().transactional(session -> {
      body.invoke();
      return null;
    });
  }
}
