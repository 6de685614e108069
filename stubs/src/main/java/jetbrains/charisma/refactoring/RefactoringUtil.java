// Stands in for the host's batch helper: runs the action on every item, flushing after each batch.
package jetbrains.charisma.refactoring;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringUtil {
  private static final Log log = LogFactory.getLog(RefactoringUtil.class);

  public static int processInBatchesReducingSequence(String messageFormat, Iterable<Entity> sequence, _FunctionTypes._void_P1_E0<Entity> action, int batchSize) {
    List<Entity> items = new ArrayList<>();
    sequence.forEach(items::add);
    for (int i = 0; i < items.size(); i++) {
      action.invoke(items.get(i));
      if ((i + 1) % batchSize == 0 || i + 1 == items.size()) {
        DnqUtils.getCurrentTransientSession().flush();
        log.info(String.format(messageFormat, i + 1));
      }
    }
    return items.size();
  }
}
