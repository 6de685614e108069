/*
 * Walks the folder tree of a mail store and hands each message to a caller-supplied job, counting
 * the messages the job accepts. The public foreachMessage resolves the named or default folder,
 * then processes each folder's own messages before recursing into its subfolders, depth first. The
 * running total and the cancel callback are checked before each folder, each subfolder and each
 * message, so the walk stops once the limit is reached or the callback returns true. Progress and
 * caught failures are written as localized status on the mailbox entity, so a failing folder is
 * reported and the walk goes on.
 */
package jetbrains.youtrack.mailbox.fetch;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmailFetcher {
  private static String DEFAULT_FOLDER_NAME = "INBOX";
  protected static Log log = LogFactory.getLog(EmailFetcher.class);
  /**
   * Counts the messages accepted by the job across every folder this fetcher visits. It is only
   * set to zero in the constructor, so a second foreachMessage call continues from the earlier
   * total.
   */
  private int totalFetchedCount;
  private Entity mailbox;
  private int maxTotalFetchedCount;
  @NotNull
  private final Store store;
  /**
   * Polled before folders, subfolders and messages; true ends the walk at the next check.
   */
  private final _FunctionTypes._return_P0_E0<? extends Boolean> isCanceled;

  @SuppressWarnings(value = "unchecked")
  public EmailFetcher(@NotNull Entity mailbox, @NotNull Store store, int maxFetchedMessagesCount, _FunctionTypes._return_P0_E0<? extends Boolean> isCanceled) {
    this.mailbox = mailbox;
    this.store = store;
    this.isCanceled = isCanceled;
    totalFetchedCount = 0;
    maxTotalFetchedCount = maxFetchedMessagesCount;
  }

  @SuppressWarnings(value = "unchecked_cast")
  public void foreachMessage(@Nullable String folderName, boolean readonly, @NotNull _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> job) {
    Folder folder = resolveFolder(folderName);

    if (folder != null) {
      foreachMessage(folder, readonly, job);
    }
  }

  @SuppressWarnings(value = "unchecked_cast")
  private void foreachMessage(@NotNull Folder folder, boolean readonly, @NotNull _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> job) {
    // The check runs both before and after the folder's own messages, so hitting the limit inside
    // this folder also skips all of its subfolders.
    if (fetchMustBeStopped()) {
      return;
    }
    foreachImmediateMessage(folder, readonly, job);
    if (fetchMustBeStopped()) {
      return;
    }
    foreachSubfolderMessage(folder, readonly, job);
  }

  @SuppressWarnings(value = "unchecked_cast")
  private void foreachSubfolderMessage(Folder folder, boolean readonly, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> job) {
    try {
      // Only folders whose type includes HOLDS_FOLDERS are listed.
      if (0 != (folder.getType() & Folder.HOLDS_FOLDERS)) {
        Folder[] subfolders = folder.list();
        for (Folder subfolder : subfolders) {
          if (fetchMustBeStopped()) {
            return;
          }
          foreachMessage(subfolder, readonly, job);
        }

      }
    } catch (MessagingException e) {
      // A listing failure ends only this folder's subfolders; the siblings still queued in the
      // caller's loop are processed.
      updateStatus(new LocalizationObject("EmailFetcher.Can_t_iterate_over_subfolders_of", new Object[]{org.apache.commons.lang.StringUtils.defaultString(folder.getFullName())}), e);
    }
  }

  @SuppressWarnings(value = "unchecked_cast")
  private void foreachImmediateMessage(Folder folder, boolean readonly, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> job) {
    String folderName = org.apache.commons.lang.StringUtils.defaultString(folder.getFullName());
    int fetchedCount = 0;

    updateStatus(new LocalizationObject("EmailFetcher.Processing_folder", new Object[]{folderName}), null);
    try {
      // Folders that cannot hold messages are neither opened nor fetched, but the processing and
      // processed statuses are still written.
      if (0 != (folder.getType() & Folder.HOLDS_MESSAGES)) {
        openFolder(folder, readonly);

        Message[] messages = fetchMessages(folder);

        for (Message message : messages) {
          if (fetchMustBeStopped()) {
            break;
          }
          // Only messages the job returns true for count toward the limit. With a limit of 10,
          // rejected messages never stop the loop, while the tenth accepted one makes the next
          // check stop it.
          if (job.invoke(message)) {
            fetchedCount++;
            totalFetchedCount++;
          }
        }
      }
    } catch (MessagingException e) {
      updateStatus(new LocalizationObject("EmailFetcher.Failed_to_process_folder", new Object[]{folderName}), e);
    } catch (Throwable e) {
      updateStatus(new LocalizationObject("EmailFetcher.Failed_to_process_mailbox_folder_{0}", new Object[]{e.getMessage()}), null);
      if (log.isErrorEnabled()) {
        log.error(((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).toDebugString(mailbox) + "Failed to process folder " + folderName, e);
      }
    } finally {
      // close the folder if it is still open
      if (folder.isOpen()) {
        try {
          folder.close(true);
        } catch (MessagingException e) {
          if (log.isErrorEnabled()) {
            log.error(((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).toDebugString(mailbox) + "Can't close folder", e);
          }
        }
      }
    }

    // Written even after a failure, with the count reached before the failure.
    updateStatus(new LocalizationObject("EmailFetcher.Processed", new Object[]{fetchedCount, folderName}), null);
  }

  @Nullable
  private Folder resolveFolder(@Nullable String folderName) {
    // Status texts always show the requested name, or "<default>", even when the INBOX fallback
    // below is used.
    String visibleName = org.apache.commons.lang.StringUtils.defaultString(folderName, "<default>");
    updateStatus(new LocalizationObject("EmailFetcher.Resolving_folder", new Object[]{visibleName}), null);

    Folder folder = null;
    try {
      if (folderName == null || folderName.length() == 0) {
        folder = store.getDefaultFolder();
        // A store without a default folder falls back to INBOX.
        if (folder == null) {
          if (log.isErrorEnabled()) {
            log.error(((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).toDebugString(mailbox) + "Failed to get default folder. Will try to get " + DEFAULT_FOLDER_NAME);
          }
          folderName = DEFAULT_FOLDER_NAME;
          folder = store.getFolder(folderName);
        }
      } else {
        folder = store.getFolder(folderName);
      }
    } catch (MessagingException e) {
      updateStatus(getCantResolveFolderText(visibleName), e);
    }

    // This is also reached after the exception above, so that failure produces two statuses: one
    // with the exception and one without.
    if (folder == null) {
      updateStatus(getCantResolveFolderText(visibleName), null);
    }
    return folder;
  }

  /**
   * If opening read-write fails, the folder is opened read-only instead; a read-only failure
   * propagates to the caller's catch.
   */
  private void openFolder(Folder folder, boolean readonly) throws MessagingException {
    if (readonly) {
      folder.open(Folder.READ_ONLY);
    } else {
      try {
        folder.open(Folder.READ_WRITE);
      } catch (MessagingException ex) {
        if (log.isErrorEnabled()) {
          log.error(((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).toDebugString(mailbox) + "Error open on read-write access. Will try to open on readOnly", ex);
        }
        folder.open(Folder.READ_ONLY);
      }
    }
  }

  /**
   * Requesting the envelope and these headers for all messages at once lets the store load them in
   * a batch rather than one message at a time when they are read later.
   */
  private Message[] fetchMessages(Folder folder) throws MessagingException {
    Message[] messages = folder.getMessages();
    FetchProfile profile = new FetchProfile();
    profile.add(FetchProfile.Item.ENVELOPE);
    profile.add("Message-ID");
    profile.add("In-Reply-To");
    profile.add("References");
    profile.add("Auto-Submitted");
    profile.add("Content-Type");
    profile.add("From");
    profile.add("Precedence");
    profile.add("Subject");
    folder.fetch(messages, profile);
    return messages;
  }

  private void updateStatus(LocalizationObject status, Exception e) {
    ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).updateStatus(status, e, mailbox);
  }

  /**
   * A limit of 0 makes this true at once, so no folder is processed at all.
   */
  private boolean fetchMustBeStopped() {
    return isCanceled.invoke() || totalFetchedCount >= maxTotalFetchedCount;
  }

  public LocalizationObject getCantResolveFolderText(String visibleName) {
    return new LocalizationObject("EmailFetcher.Can_t_resolve_folder", new Object[]{visibleName});
  }
}
