/*
 * One-off data migration that clamps the connectionTimeOut and socketTimeOut of every Mailbox into
 * the range 1 to max. The max is 60 on hosted installations and MailboxImpl.MAX_TIMEOUT otherwise.
 * After the loop it records itself as applied in the application metadata. shouldApply also
 * returns true whenever the install is hosted, so a hosted install re-applies the clamp even after
 * it has been recorded.
 */
package jetbrains.youtrack.mailbox.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;

public class RefactoringAdjustHostedMailboxTimeouts extends Refactoring {
  public RefactoringAdjustHostedMailboxTimeouts() {
  }

  public void apply(final Entity toBePersisted) {
    // A mutable holder, so the anonymous visitor below can read the limit chosen by the branch.
    final Wrappers._int maxTimeout = new Wrappers._int(0);
    if (ConfigurationUtil.isYoutrackHosted()) {
      maxTimeout.value = 60;
    } else {
      maxTimeout.value = MailboxImpl.MAX_TIMEOUT;
    }
    Sequence.fromIterable(QueryOperations.queryGetAll("Mailbox")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Values of zero or less, and values above the max, are both replaced by the max. For
        // example, on a hosted install 0 becomes 60, 90 becomes 60, and 30 is kept.
        if ((Integer) PrimitiveAssociationSemantics.get(it, "connectionTimeOut", Integer.class, null) <= 0 || (Integer) PrimitiveAssociationSemantics.get(it, "connectionTimeOut", Integer.class, null) > maxTimeout.value) {
          PrimitiveAssociationSemantics.set(it, "connectionTimeOut", maxTimeout.value, Integer.class);
        }
        if ((Integer) PrimitiveAssociationSemantics.get(it, "socketTimeOut", Integer.class, null) <= 0 || (Integer) PrimitiveAssociationSemantics.get(it, "socketTimeOut", Integer.class, null) > maxTimeout.value) {
          PrimitiveAssociationSemantics.set(it, "socketTimeOut", maxTimeout.value, Integer.class);
        }
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(toBePersisted, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), toBePersisted);
  }

  public boolean shouldApply(Entity metaDataEntity) {
    return super.shouldApply(metaDataEntity) || ConfigurationUtil.isYoutrackHosted();
  }
}
