package jetbrains.youtrack.mailbox.persistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.entitystore.Entity;

/**
 * Running and canceling state of each mailbox, shared by every thread that handles it. A mailbox is
 * keyed by its id, so different entity objects of one mailbox share the state.
 */
public class MailboxLifecycle {
  /** Running mailboxes, each with its cancel flag. */
  private final Map<String, Boolean> running = new ConcurrentHashMap<String, Boolean>();

  public boolean startIfNotRunning(Entity mailbox) {
    return running.putIfAbsent(mailbox.toIdString(), false) == null;
  }

  /**
   * Clears both the running state and the cancel flag.
   */
  public void finish(Entity mailbox) {
    running.remove(mailbox.toIdString());
  }

  public boolean isRunning(Entity mailbox) {
    return running.containsKey(mailbox.toIdString());
  }

  public boolean isCanceling(Entity mailbox) {
    return Boolean.TRUE.equals(running.get(mailbox.toIdString()));
  }

  /**
   * Counts only while the mailbox is running; a cancel of a stopped mailbox is dropped.
   */
  public void cancel(Entity mailbox) {
    running.replace(mailbox.toIdString(), true);
  }
}
