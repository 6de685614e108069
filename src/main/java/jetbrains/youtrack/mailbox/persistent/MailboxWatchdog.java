/*
 * Declares one callback, watchFor, that receives a JavaMail Store.
 */
package jetbrains.youtrack.mailbox.persistent;

import javax.mail.Store;

public interface MailboxWatchdog {
  void watchFor(Store connection);
}
