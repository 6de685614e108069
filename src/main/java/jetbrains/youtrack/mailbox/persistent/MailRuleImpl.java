/*
 * Turns e-mail messages from one mailbox folder into issues, comments and recorded message
 * outcomes for a project, following the settings stored on a MailRule entity. process walks the
 * folder's messages. For each one, isAcceptable decides whether to look at it, FetchedMessage
 * wraps it, and processMessage routes it. The route leads to a filter outcome, an author failure,
 * an attached auto-reply or notification, a new comment, a new issue, or a missing-permission
 * outcome. Each outcome is recorded through MailboxFetcher and committed by flushing the current
 * transient session, while failed creations are reverted first. The rule's checkLogWarning flag,
 * set after each pass, feeds getWarningText.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.mailbox.fetch.AttachmentCollectorPartsVisitor;
import jetbrains.youtrack.mailbox.fetch.EmailFetcher;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;
import jetbrains.youtrack.mailbox.fetch.MessageIdUtils;
import jetbrains.youtrack.mailbox.fetch.SubjectParser;
import jetbrains.youtrack.mailbox.notifications.NotificationsService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

public class MailRuleImpl extends BasePersistentClassImpl {
  /**
   * Entity type name used both to register this instance in run() and to look it up again in
   * constructor().
   */
  private static String __ENTITY_TYPE__ = "MailRule";
  /**
   * Placeholders that applyCommand replaces inside the configured commands with the sender,
   * reply-to, To and Cc values of the message being handled.
   */
  public static final String FROM_VARIABLE = "${from}";
  public static final String REPLY_TO_VARIABLE = "${reply-to}";
  public static final String TO_VARIABLE = "${to}";
  public static final String CC_VARIABLE = "${cc}";
  protected static Log log = LogFactory.getLog(MailRuleImpl.class);

  /**
   * Registers this object as the behaviour instance for MailRule entities, so the static
   * constructor() and the getPersistentClassInstance lookups below can find it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Initialises a new rule and sets its defaults. The rule is attached to the first Mailbox entity
   * found, and its maintainer is the current user when one is logged in. Auto-reply filtering,
   * regex filtering and starring of recipients are on. Deleting after fetch and the few-users
   * warning are off. The from-policy is an auto-create-user policy.
   */
  protected Entity _constructor(String _entityType_) {
    Entity _this_ = super._constructor(_entityType_);
    // Takes whichever Mailbox the query returns first; the rule is registered in that mailbox's
    // "rules" aggregation.
    AggregationAssociationSemantics.setManyToOne(QueryOperations.getFirst(QueryOperations.queryGetAll("Mailbox")), "rules", "mailbox", _this_);
    // Without a current user (for example, a background caller) the maintainer stays unset.
    if (!(EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), null))) {
      DirectedAssociationSemantics.setToOne(_this_, "maintainer", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
    PrimitiveAssociationSemantics.set(_this_, "filterAutoReplies", true, Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "filterByRegexes", true, Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "starRecipients", true, Boolean.class);
    PrimitiveAssociationSemantics.set(_this_, "deleteAfterFetch", false, Boolean.class);
    AggregationAssociationSemantics.setOneToOne(_this_, "fromPolicy", "mailMapping", AutoCreateUserPolicyImpl.constructor());
    PrimitiveAssociationSemantics.set(_this_, "fewUsersWarning", false, Boolean.class);
    return _this_;
  }

  /**
   * Builds the HTML warning for the rule from two flags: checkLogWarning, set by process after a
   * message failed, and fewUsersWarning. It returns an empty string when neither flag is set.
   */
  public String getWarningText(Entity _this_) {
    // On hosted installations the log is named as a link to the ExportLog action; otherwise it is
    // named as the quoted file name.
    String logName = (ConfigurationUtil.isYoutrackHosted() ? "<a href='" + UrlUtil.getActionUrl("ExportLog", "exportMailboxLog", true, true, new QueryParameter[]{}) + "'>mailbox.log</a>" : "'mailbox.log'");
    String result = "";
    if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "checkLogWarning", Boolean.class, null)) {
      result += ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.There_were_problems_with_processing_one_or_more_e-mail_messages_during_last_fetch", new Object[]{}) + "<br/>" +
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.Please_check_{mailbox}_for_details", new Object[]{logName});
    }
    // A line break separates the two messages only when both are shown, so a single warning
    // carries no leading or trailing break.
    if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "checkLogWarning", Boolean.class, null) && (Boolean) PrimitiveAssociationSemantics.get(_this_, "fewUsersWarning", Boolean.class, null)) {
      result += "<br/>";
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "fewUsersWarning", Boolean.class, null)) {
      result += ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.You_are_running_out_of_user_account_slots_allowed_by_your_license", new Object[]{}) + "<br/>" +
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.Please_check_mailbox_integration_parameters_<br/>you_might_want_to_change_Reporter_settings_of_Mail_rule", new Object[]{});
    }
    return result;
  }

  /**
   * Runs one pass over the rule's folder. The folder fetcher calls the callback for each message,
   * and the callback returns true only when the message was fully handled. Errors are collected
   * into needToCheckLog instead of stopping the pass, and afterwards the outcome is stored as
   * checkLogWarning and flushed.
   */
  protected void process(EmailFetcher folderFetcher, final Entity _this_) {
    // A mutable wrapper is needed because the anonymous callback cannot assign a captured local
    // variable.
    final Wrappers._boolean needToCheckLog = new Wrappers._boolean(false);
    final MailboxFetcher fetcher = new MailboxFetcher(AssociationSemantics.getToOne(_this_, "mailbox"));
    // The second argument is the inverse of deleteAfterFetch. Deletion itself happens inside the
    // callback by setting the DELETED flag.
    folderFetcher.foreachMessage((String) PrimitiveAssociationSemantics.get(_this_, "folder", String.class, null), !((Boolean) PrimitiveAssociationSemantics.get(_this_, "deleteAfterFetch", Boolean.class, null)), new _FunctionTypes._return_P1_E0<Boolean, Message>() {
      public Boolean invoke(Message message) {
        boolean processed = false;
        String id;
        try {
          id = MessageIdUtils.getMessageId(message);
        } catch (FolderClosedException e) {
          if (log.isErrorEnabled()) {
            log.error("Folder was closed." + "Interrupting fetching mailbox " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this_, "mailbox"), "host", String.class, null) + " and folder " + (String) PrimitiveAssociationSemantics.get(_this_, "folder", String.class, null), e);
          }
          ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).cancel(AssociationSemantics.getToOne(_this_, "mailbox"));
          // A closed folder means the remaining messages cannot be read, so the whole mailbox
          // fetch is cancelled and this message is reported as not processed.
          return false;
        }
        if (isAcceptable(fetcher, id, message, _this_)) {
          FetchedMessage fetchedMessage = null;
          try {
            // doNotDiscardBracketsContents is inverted here, so by default FetchedMessage is told
            // to discard bracket contents.
            fetchedMessage = new FetchedMessage(message, id, !((Boolean) PrimitiveAssociationSemantics.get(_this_, "doNotDiscardBracketsContents", Boolean.class, null)));
            if (processMessage(fetcher, fetchedMessage, _this_)) {
              // Only messages that processMessage reports as successful are flagged for deletion.
              // Filtered, auto-reply and failed messages stay in the folder.
              if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "deleteAfterFetch", Boolean.class, null)) {
                message.setFlag(Flags.Flag.DELETED, true);
              }
              processed = true;
            }
          } catch (Exception e) {
            needToCheckLog.value = true;
            // Reverts the session first, so the failed message's partial changes are dropped
            // before the mailbox error status is written.
            DnqUtils.getCurrentTransientSession().revert();
            ((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "mailbox"), "Mailbox")).updateStatus(new LocalizationObject("MailRule.Error_on_fetching_messages_for_store_associated_with_project_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this_, "project"), "name", String.class, IssueFolderImpl.getNullName())}), e, AssociationSemantics.getToOne(_this_, "mailbox"));
            // fetchedMessage is null when the FetchedMessage constructor itself threw. A format
            // outcome is only recorded when the message was wrapped and the failure was a
            // MessagingException.
            if (fetchedMessage != null && e instanceof MessagingException) {
              try {
                ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).invalidEmailFormat(fetcher, fetchedMessage, (MessagingException) e, _this_);
              } catch (Exception e1) {
              }
            }
          }
        }
        return processed;
      }
    });
    // Written once after the loop, so the warning reflects only the latest pass. A pass without
    // exceptions clears it.
    PrimitiveAssociationSemantics.set(_this_, "checkLogWarning", needToCheckLog.value, Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * Routes one accepted message and returns true only when it produced an issue or comment or was
   * recognised as a YouTrack notification. The checks run in this order: parse the From header,
   * apply the regex filter, resolve the author, reject banned authors. After that the code looks
   * up a related issue and then acts as the author. Each early exit records its own outcome
   * through the fetcher.
   */
  public boolean processMessage(MailboxFetcher fetcher, FetchedMessage message, Entity _this_) throws MessagingException {
    try {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).checkFromField(message, _this_);
    } catch (MessagingException e) {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).invalidEmailFormat(fetcher, message, e, _this_);
      // A From header that cannot be parsed is recorded as an invalid format and the message is
      // skipped without throwing.
      return false;
    }
    if (((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).isFilteredMessage(message, _this_)) {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).registerFilteredMessage(fetcher, message, _this_);
      return false;
    }
    // The first element is the resolved user, or null when the from-policy could not map the
    // sender. The second element is passed on to the creation notifications.
    Tuples._2<Entity, String> author = resolveAuthor(message, _this_);
    if (EntityOperations.equals(author._0(), null)) {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).unresolvedAuthor(fetcher, message, _this_);
      return false;
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(author._0(), "User")).isBanned(author._0())) {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).bannedAuthor(fetcher, message, author._0(), _this_);
      return false;
    }
    // Looked up before the author becomes the principal, so the search is not limited by the
    // author's own permissions on the issue.
    Entity issue = findAssociatedIssue(fetcher, message, _this_);
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(author._0());

      // Notifications produced by YouTrack itself count as processed, even when issue is null, and
      // never become comments.
      if (isYoutrackNotification(message, _this_)) {
        ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).attachYoutrackNotification(fetcher, message, issue, _this_);
        return true;
      }
      // Auto-replies are only absorbed into an existing issue. An auto-reply with no related issue
      // falls through and can still create an issue or comment. Returning false keeps the message
      // out of deletion.
      if (!(EntityOperations.equals(issue, null)) && isAutoReply(message, _this_)) {
        ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).attachAutoReply(fetcher, message, issue, _this_);
        return false;
      }
      // Commenting needs three things: a related issue, CREATE_COMMENT permission in the rule's
      // project, and read access to that issue. If any one is missing, the message falls to issue
      // creation, so a reply to an unreadable issue can open a new issue.
      if (!(EntityOperations.equals(issue, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(author._0(), "User")).hasPermission(Permission.CREATE_COMMENT, AssociationSemantics.getToOne(_this_, "project"), author._0()) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, author._0(), issue)) {
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("createdComment"));
        return createComment(fetcher, author._0(), author._1(), issue, message, _this_);
      } else if (((UserImpl) DnqUtils.getPersistentClassInstance(author._0(), "User")).hasPermission(Permission.CREATE_ISSUE, AssociationSemantics.getToOne(_this_, "project"), author._0())) {
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("createdIssue"));
        return createIssue(fetcher, author._0(), author._1(), message, _this_);
      } else {
        ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).noPermissionsUser(fetcher, message, AssociationSemantics.getToOne(_this_, "maintainer"), author._0(), AssociationSemantics.getToOne(_this_, "project"), _this_);
        return false;
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Forces the From header to be parsed so that format errors surface here, before any other
   * processing.
   */
  private void checkFromField(FetchedMessage message, Entity _this_) throws MessagingException {
    // throws if the From header cannot be parsed
    message.getMessage().getFrom();
  }

  /**
   * Pre-screens a raw message before it is wrapped. It rejects messages whose To recipients miss
   * the rule's "to" address. It also rejects messages already recorded as seen unless their
   * recorded status allows a retry. Header errors count as a corrupted message and are rejected as
   * well.
   */
  private boolean isAcceptable(MailboxFetcher fetcher, String id, Message message, Entity _this_) {
    try {
      if (!(matchesTo(message, _this_))) {
        if (log.isInfoEnabled()) {
          log.info(((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "mailbox"), "Mailbox")).toDebugString(AssociationSemantics.getToOne(_this_, "mailbox")) + "[Message] [" + id + "] -X message recipients doesn't match 'to' filter");
        }
        return false;
      }
    } catch (MessagingException exception) {
      if (log.isWarnEnabled()) {
        log.warn(((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "mailbox"), "Mailbox")).toDebugString(AssociationSemantics.getToOne(_this_, "mailbox")) + "[Message] [" + id + "] -X corrupted message", exception);
      }
      return false;
    }
    Entity seenMessage = fetcher.findMessage(id);
    // A seen message whose status entity is missing or has no retry value falls back to false, so
    // it is not fetched again.
    if (!(EntityOperations.equals(seenMessage, null)) && !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(seenMessage, "status"), "retry", Boolean.class, false))) {
      if (log.isDebugEnabled()) {
        log.debug(((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "mailbox"), "Mailbox")).toDebugString(AssociationSemantics.getToOne(_this_, "mailbox")) + "[Message] [" + id + "] -X already fetched, refetching is prohibited");
      }
      return false;
    }
    return true;
  }

  private boolean matchesTo(Message m, final Entity _this_) throws MessagingException {
    boolean matches = true;
    if (isNotEmptyTo((String) PrimitiveAssociationSemantics.get(_this_, "to", String.class, null))) {
      matches = false;
      Address[] recipients = m.getRecipients(Message.RecipientType.TO);
      if (recipients != null) {
        matches = Sequence.fromIterable(Sequence.fromArray(recipients)).any(new IWhereFilter<Address>() {
          public boolean accept(Address it) {
            // Assumes every To recipient is an InternetAddress; the stored "to" value is read
            // again for each recipient.
            return ((InternetAddress) it).getAddress().equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(_this_, "to", String.class, null));
          }
        });
      }
    }
    return matches;
  }

  /**
   * Detects automatic mail from headers, and only when filterAutoReplies is on. The checks run in
   * order and the first hit wins: mailer-daemon or System Administrator senders, Auto-Submitted
   * values containing "auto-", Precedence auto_reply, and delivery-status reports. Then come
   * bounce or auto-reply subjects and messages carrying an X-Charisma header or the X-Mailer value
   * YouTrack.
   */
  private boolean isAutoReply(FetchedMessage message, final Entity _this_) throws MessagingException {
    boolean autoreply = false;
    Message m = message.getMessage();
    if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "filterAutoReplies", Boolean.class, null)) {
      if (headerMatches(m, "From", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.contains("mailer-daemon@") || header.startsWith("System Administrator");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Auto-Submitted", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.contains("auto-");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Precedence", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equals("auto_reply");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Content-Type", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equalsIgnoreCase("multipart/report; report-type=delivery-status");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Subject", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          // The subject prefixes are case-sensitive: "Undeliverable: Re: crash" matches, but
          // "undeliverable: crash" does not.
          return header.startsWith("Delivery Status Notification") || header.startsWith("Undeliverable") || header.startsWith("Returned Mail:") || header.contains("autoreply") || header.contains("Account signup");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-Charisma", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          // Any value is enough here; only the presence of the X-Charisma header matters.
          return true;
        }
      }) || headerMatches(m, "X-Mailer", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return "YouTrack".equals(header);
        }
      })) {
        autoreply = true;
      }
    }
    return autoreply;
  }

  /**
   * Applies the rule's newline-separated regexes when filterByRegexes is on and autoReplyRegexes
   * is set. For each regex the subject is searched first, and the body is searched only if the
   * subject does not match. For example, the regex "Out of office" matches the subject "Re: Out of
   * office until Monday" through find().
   */
  private boolean isFilteredMessage(FetchedMessage message, final Entity _this_) throws MessagingException {
    if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "filterByRegexes", Boolean.class, null) && PrimitiveAssociationSemantics.get(_this_, "autoReplyRegexes", String.class, null) != null) {
      // String.split drops trailing empty strings, so a final newline in the setting adds no extra
      // pattern.
      String[] regexes = ((String) PrimitiveAssociationSemantics.get(_this_, "autoReplyRegexes", String.class, null)).split("\n");
      for (String re : regexes) {
        Pattern p = Pattern.compile(re);
        Matcher matcher = p.matcher(message.getSubject());
        if (matcher.find()) {
          return true;
        }
        // The body is the stripped text, with the known notification sender addresses from
        // getFromEmails passed in, so it is searched rather than the raw MIME content.
        String text = message.getStrippedTextBody(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getFromEmails(message, _this_), (Boolean) PrimitiveAssociationSemantics.get(_this_, "plainTextDescription", Boolean.class, null));
        try {
          // Markup is removed twice, first with the default renderer and then with markdown
          // enabled, so patterns are matched against plain words.
          text = ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().removeMarkup(text);
          text = ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().markdown(true).removeMarkup(text);
          matcher = p.matcher(text);
          if (matcher.find()) {
            return true;
          }
        } catch (Throwable t) {
          if (log.isErrorEnabled()) {
            log.error("Cannot unwikify message text: " + text.substring(0, Math.min(text.length(), 4096)) + "...", t);
          }
          // If the text cannot be stripped of markup, the message is treated as filtered rather
          // than let through.
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when the message's own Message-ID has the form used by YouTrack's notification sender. A
   * closed folder counts as not a notification.
   */
  private boolean isYoutrackNotification(FetchedMessage message, Entity _this_) {
    try {
      String id = MessageIdUtils.getMessageId(message.getMessage());
      return jetbrains.youtrack.notifications.sending.MessageIdUtils.isYoutrackGeneratedMessageId(id);
    } catch (FolderClosedException e) {
      return false;
    }
  }

  /**
   * Finds the issue a message belongs to. It walks the message's related ids followed by its own
   * id, and the first recorded message linked to a non-deleted issue wins. Otherwise it parses an
   * issue id from the raw subject using the project's short name. It returns null when neither
   * step finds an existing issue.
   */
  private Entity findAssociatedIssue(MailboxFetcher fetcher, FetchedMessage message, Entity _this_) throws MessagingException {
    for (String relatedId : Sequence.fromIterable(message.getRelatedIds()).concat(Sequence.fromIterable(Sequence.singleton(message.getId())))) {
      Entity seenMessage = fetcher.findRelatedMessage(relatedId);
      Entity seenMessageIssue = !(EntityOperations.equals(seenMessage, null)) ? AssociationSemantics.getToOne(seenMessage, "issue") : null;
      // Issues marked deleted are skipped so the search continues with the next related id.
      if (!(EntityOperations.equals(seenMessageIssue, null)) && !((Boolean) PrimitiveAssociationSemantics.get(seenMessageIssue, "deleted", Boolean.class, null))) {
        return seenMessageIssue;
      }
    }
    String issueId = SubjectParser.getSubjectIssueId((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this_, "project"), "shortName", String.class, null), message.getRawSubject());
    if (issueId != null && issueId.length() > 0) {
      Entity issue = IssueImpl.fromId(issueId);
      if (!(EntityOperations.equals(issue, null))) {
        return issue;
      }
    }
    return null;
  }

  /**
   * Asks the rule's from-policy to map the sender's name and address to a user. When no user
   * results, the maintainer is notified before the caller records the unresolved author.
   */
  private Tuples._2<Entity, String> resolveAuthor(FetchedMessage message, Entity _this_) throws MessagingException {
    Tuples._2<Entity, String> author = ((FromPolicyImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "fromPolicy"), "FromPolicy")).resolveUser(message.getFromName(), message.getFromEmail(), AssociationSemantics.getToOne(_this_, "fromPolicy"));
    if (EntityOperations.equals(author._0(), null)) {
      ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyCantResolveUser(AssociationSemantics.getToOne(_this_, "project"), message, AssociationSemantics.getToOne(_this_, "maintainer"));
    }
    return author;
  }

  private String getDebugInfo(FetchedMessage message, Entity _this_) {
    return ((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "mailbox"), "Mailbox")).toDebugString(AssociationSemantics.getToOne(_this_, "mailbox")) + "[Message] " + message.toDebugString();
  }

  /**
   * Creates an issue in the rule's project as the author. Along the way it backdates timestamps if
   * asked, and it fills the summary, description and attachments. It also links to one
   * same-summary issue and applies newIssueCommand. Only if that command succeeds are watchers,
   * the created-issue record and the notification added. Otherwise the whole issue is reverted.
   */
  private boolean createIssue(MailboxFetcher fetcher, Entity author, String password, FetchedMessage message, Entity _this_) throws MessagingException {
    Entity issue = IssueImpl.constructor(author, AssociationSemantics.getToOne(_this_, "project"));
    // Backdating happens only when originalTimestamps is on and the received date is earlier than
    // the new issue's creation time. A message received at 10:00 and handled at 10:05 gets created
    // and updated set to 10:00.
    if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "originalTimestamps", Boolean.class, null) && DateTimeOperations.compare(message.getRecievedDate(), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(issue, "created", null), DateTimeFieldType.millisOfSecond())) {
      PrimitiveAssociationSemantics.set(issue, "created", message.getRecievedDate());
      PrimitiveAssociationSemantics.set(issue, "updated", message.getRecievedDate());
    }
    // An empty or null subject falls back to a localized summary built from the author's full
    // name.
    final String summary = isEmptySubject(message.getSubject()) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.Email_issue_from_{author_name}", new Object[]{PrimitiveAssociationSemantics.get(author, "fullName", String.class, null)}) : message.getSubject();
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    String wikiAdaptedTextBody = message.getBody((Boolean) PrimitiveAssociationSemantics.get(_this_, "plainTextDescription", Boolean.class, null));
    // An empty name set is passed because a brand-new issue has no attachments yet.
    AttachmentCollectorPartsVisitor attachmentsVisitor = message.getAttachments(SetSequence.fromSet(new HashSet<String>()));
    if (attachmentsVisitor != null) {
      for (Entity attach : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attach, issue);
        // Each image attachment's inline references in the body are rewritten to wiki image markup
        // before the description is stored.
        wikiAdaptedTextBody = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).replaceAttachRefs(wikiAdaptedTextBody, attach, attachmentsVisitor, _this_);
      }
    }
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", wikiAdaptedTextBody);

    final Entity _issue_ = issue;
    // Scans every issue of the project for an equal summary other than the new one and takes the
    // first hit; only that one issue is linked.
    Entity linkedIssue = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(_this_, "project"), "issues")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return summary.equals(PrimitiveAssociationSemantics.get(it, "summary", String.class, null)) && !(EntityOperations.equals(it, _issue_));
      }
    }));
    boolean couldNotLink = false;
    if (!(EntityOperations.equals(linkedIssue, null))) {
      String command = "relates to " + ((IssueImpl) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(linkedIssue);
      ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, issue);
      // The link is attempted only when the command parses cleanly. A failure is just remembered
      // here and logged later, only when the issue survives.
      if (commandList.hasErrors()) {
        couldNotLink = true;
      } else {
        commandList.execute(false);
      }
    }
    // Computed before applyCommand because it decides whether applyCommand notifies the maintainer
    // about command errors.
    boolean notifyAboutCommandFailure = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).shouldNotifyAboutCommandFailure(fetcher, message, _this_);
    if (applyCommand((String) PrimitiveAssociationSemantics.get(_this_, "newIssueCommand", String.class, null), issue, message, notifyAboutCommandFailure, _this_)) {
      addWatchers(message, issue, _this_);
      fetcher.issueCreated(message, issue);
      // Flushed before logging and notifying so the new issue id is committed when it is written
      // out.
      DnqUtils.getCurrentTransientSession().flush();
      if (log.isInfoEnabled()) {
        log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -> created issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
      }
      if (!(EntityOperations.equals(linkedIssue, null))) {
        if (couldNotLink) {
          if (log.isWarnEnabled()) {
            log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " couldn't create link between " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " and " + ((IssueImpl) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(linkedIssue));
          }
        }
      }
      ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyAboutIssue(issue, author, password, AssociationSemantics.getToOne(_this_, "maintainer"), message, wikiAdaptedTextBody);
      return true;
    } else {
      // The revert discards the issue, its attachments and any link. The failure record is then
      // written and flushed on its own, and only when notification is due.
      DnqUtils.getCurrentTransientSession().revert();
      if (notifyAboutCommandFailure) {
        fetcher.commandFailed(message, (String) PrimitiveAssociationSemantics.get(_this_, "newIssueCommand", String.class, null));
        if (log.isWarnEnabled()) {
          log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -X didn\'t create issue, command [" + (String) PrimitiveAssociationSemantics.get(_this_, "newIssueCommand", String.class, null) + "] was not applied to just created issue");
        }
        DnqUtils.getCurrentTransientSession().flush();
      }
      return false;
    }
  }

  /**
   * False only when this message was already recorded with the COMMAND_FAILED status. A refetched
   * message whose command failed before therefore triggers no second notification or failure
   * record.
   */
  private boolean shouldNotifyAboutCommandFailure(MailboxFetcher fetcher, FetchedMessage message, Entity _this_) {
    Entity seenMessage = fetcher.findMessage(message.getId());
    return (EntityOperations.equals(seenMessage, null)) || !(EntityOperations.equals(AssociationSemantics.getToOne(seenMessage, "status"), SeenMessageStatusImpl.COMMAND_FAILED.get()));
  }

  /**
   * Adds the message as a comment to an existing issue. It applies newCommentCommand and, on
   * success, adds watchers, records the comment and notifies. An empty resulting text is reverted
   * and recorded as an invalid email format; a failed command reverts the comment.
   */
  private boolean createComment(MailboxFetcher fetcher, Entity author, String password, Entity issue, FetchedMessage message, Entity _this_) throws MessagingException {
    StringBuilder builder = new StringBuilder();
    // The subject is prefixed as a "==subject==" heading only when it is non-empty and differs
    // from the issue summary. A reply titled exactly like the issue adds no heading.
    if (isNotEmptySubject(message.getSubject()) && notEqual(message.getSubject(), PrimitiveAssociationSemantics.get(issue, "summary", String.class, null))) {
      builder.append("==").append(message.getSubject()).append("==\n");
    }
    String wikiAdaptedTextBody = message.getStrippedTextBody(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getFromEmails(message, _this_), (Boolean) PrimitiveAssociationSemantics.get(_this_, "plainTextDescription", Boolean.class, null));
    StringBuilder attachmentsBuilder = new StringBuilder();
    // The names of the issue's existing attachments are passed along when collecting the message's
    // attachments.
    AttachmentCollectorPartsVisitor attachmentsVisitor = message.getAttachments(SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    })));
    if (attachmentsVisitor != null) {
      for (Entity attach : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attach, issue);
        attachmentsBuilder.append("[file:").append(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).getName(attach)).append("] ");
        wikiAdaptedTextBody = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).replaceAttachRefs(wikiAdaptedTextBody, attach, attachmentsVisitor, _this_);
      }
    }
    builder.append(wikiAdaptedTextBody);
    // The length includes the optional heading, so a subject-only message still produces a
    // comment.
    if (builder.length() > 0) {
      Entity comment = IssueCommentImpl.constructor(builder.toString(), author, issue);
      if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "originalTimestamps", Boolean.class, null) && DateTimeOperations.compare(message.getRecievedDate(), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(comment, "created", null), DateTimeFieldType.millisOfSecond())) {
        PrimitiveAssociationSemantics.set(comment, "created", message.getRecievedDate());
      }
      if (attachmentsVisitor != null) {
        // The same attachment entities go both to the issue (above) and to the comment itself.
        for (Entity attachment : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
          ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).addAttachment(attachment, comment);
        }
      }
      boolean notifyAboutCommandFailure = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).shouldNotifyAboutCommandFailure(fetcher, message, _this_);
      if (applyCommand((String) PrimitiveAssociationSemantics.get(_this_, "newCommentCommand", String.class, null), issue, message, notifyAboutCommandFailure, _this_)) {
        addWatchers(message, issue, _this_);
        fetcher.commentCreated(message, comment);
        if (log.isInfoEnabled()) {
          log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -> created comment in issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "issue"), "Issue")).getId(AssociationSemantics.getToOne(comment, "issue")));
        }
        DnqUtils.getCurrentTransientSession().flush();
        // The issue's updated time is set after the comment is flushed, then flushed again, so it
        // ends at the message's received date.
        if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "originalTimestamps", Boolean.class, null)) {
          PrimitiveAssociationSemantics.set(issue, "updated", message.getRecievedDate());
          DnqUtils.getCurrentTransientSession().flush();
        }
        ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyAboutComment(comment, author, password, AssociationSemantics.getToOne(_this_, "maintainer"), message, wikiAdaptedTextBody);
        return true;
      } else {
        DnqUtils.getCurrentTransientSession().revert();
        if (notifyAboutCommandFailure) {
          fetcher.commandFailed(message, (String) PrimitiveAssociationSemantics.get(_this_, "newCommentCommand", String.class, null), issue);
          if (log.isWarnEnabled()) {
            log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -X didn\'t create comment, command [" + (String) PrimitiveAssociationSemantics.get(_this_, "newCommentCommand", String.class, null) + "] was not applied to issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
          }
          DnqUtils.getCurrentTransientSession().flush();
        }
        return false;
      }
    } else {
      // No text at all means nothing to post, so the session is reverted and the message is
      // recorded as an invalid format with no exception attached.
      DnqUtils.getCurrentTransientSession().revert();
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).invalidEmailFormat(fetcher, message, null, _this_);
      return false;
    }
  }

  /**
   * Records the message as an auto-reply in the issue's thread and counts it in statistics. The
   * caller still reports it as unprocessed.
   */
  private void attachAutoReply(MailboxFetcher fetcher, FetchedMessage message, Entity issue, Entity _this_) throws MessagingException {
    fetcher.autoReply(message, issue);
    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("createdAutoReply"));
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isInfoEnabled()) {
      log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -> included in issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " thread as autoreply");
    }
  }

  /**
   * Records a YouTrack-generated message against the related issue without creating a comment.
   */
  private void attachYoutrackNotification(MailboxFetcher fetcher, FetchedMessage message, Entity issue, Entity _this_) throws MessagingException {
    fetcher.youtrackNotification(message, issue);
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isInfoEnabled()) {
      log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -> included in issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " thread as Youtrack notification");
    }
  }

  /**
   * Records a message matched by the rule's regexes and flushes, so the outcome persists.
   */
  private void registerFilteredMessage(MailboxFetcher fetcher, FetchedMessage message, Entity _this_) throws MessagingException {
    fetcher.filteredMessage(message);
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isInfoEnabled()) {
      log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -> marked as filtered");
    }
  }

  /**
   * Records a malformed message. The exception is optional and is only used for the log entry.
   */
  private void invalidEmailFormat(MailboxFetcher fetcher, FetchedMessage message, @Nullable MessagingException e, Entity _this_) throws MessagingException {
    fetcher.invalidEmailFormat(message);
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isWarnEnabled()) {
      log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -X invalid email format", e);
    }
  }

  /**
   * Records a message whose sender the from-policy could not map, counts it in statistics and logs
   * a warning.
   */
  private void unresolvedAuthor(MailboxFetcher fetcher, FetchedMessage message, Entity _this_) throws MessagingException {
    fetcher.unresolvedUser(message);
    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("reportedNotFound"));
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isWarnEnabled()) {
      log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -X could not resolve message author");
    }
  }

  /**
   * Records a message from a banned user, counts it in statistics and logs the author's login.
   */
  private void bannedAuthor(MailboxFetcher fetcher, FetchedMessage message, Entity author, Entity _this_) throws MessagingException {
    fetcher.fromBannedUser(message, author);
    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("messageFromBannedUser"));
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isWarnEnabled()) {
      log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -X message author [" + (String) PrimitiveAssociationSemantics.get(author, "login", String.class, "<no user>") + "] is banned");
    }
  }

  /**
   * Records that the resolved author may not create an issue in the project, and notifies the
   * maintainer through the notifications service.
   */
  private void noPermissionsUser(MailboxFetcher fetcher, FetchedMessage message, Entity maintainer, Entity author, Entity project, Entity _this_) throws MessagingException {
    fetcher.noPermissionsUser(message, author);
    ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyResolvedUserHasNoRightsToCreateIssue(project, message, maintainer, author);
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isWarnEnabled()) {
      log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getDebugInfo(message, _this_) + " -X message author [" + (String) PrimitiveAssociationSemantics.get(author, "login", String.class, "<no user>") + "] has no permission to create issue");
    }
  }

  /**
   * Collects sender addresses in insertion order, dropping duplicates. It starts with the rule's
   * "to" address, then adds the global SMTP from-address when SMTP is enabled. Last come the
   * recorded fromEmail values of messages matching the related ids. Empty values are skipped.
   */
  private Set<String> getFromEmails(FetchedMessage message, Entity _this_) throws MessagingException {
    Set<String> fromEmails = SetSequence.fromSet(new LinkedHashSet<String>());
    String ruleNotificationsFromEmail = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(_this_, "MailRule")).getNotificationsFromEmail(_this_);
    if (ruleNotificationsFromEmail != null && ruleNotificationsFromEmail.length() > 0) {
      SetSequence.fromSet(fromEmails).addElement(ruleNotificationsFromEmail);
    }
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null) && isNotEmptySmtpFrom((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "smtpFrom", String.class, null))) {
      SetSequence.fromSet(fromEmails).addElement(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "smtpFrom", String.class, null));
    }
    for (String relatedId : Sequence.fromIterable(message.getRelatedIds())) {
      Entity seenMessage = QueryOperations.getFirst(QueryOperations.query(null, "SeenMessage", new PropertyEqual("id", relatedId)));
      if (!(EntityOperations.equals(seenMessage, null)) && isNotEmptyFromEmail((String) PrimitiveAssociationSemantics.get(seenMessage, "fromEmail", String.class, null))) {
        SetSequence.fromSet(fromEmails).addElement(PrimitiveAssociationSemantics.get(seenMessage, "fromEmail", String.class, null));
      }
    }
    return fromEmails;
  }

  private String replaceAttachRefs(String text, Entity attachment, AttachmentCollectorPartsVisitor attachmentsVisitor, Entity _this_) {
    String fileName = (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null);
    // A file name containing \E would end the \Q...\E literal quote early, so such names are left
    // unreplaced.
    if (fileName.indexOf("\\E") < 0) {
      if (((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).isImage(attachment)) {
        String contentId = attachmentsVisitor.getContentId(fileName);
        if (contentId != null && contentId.length() > 0) {
          // The brackets are optional, so a bare "cid:ii_1" is replaced as well.
          Pattern pattern = Pattern.compile("\\[?cid:\\Q" + contentId + "\\E\\]?", Pattern.CASE_INSENSITIVE);
          Matcher matcher = pattern.matcher(text);
          text = matcher.replaceAll("!" + Matcher.quoteReplacement(fileName) + "!");
        }
        Pattern pattern = Pattern.compile("\\[image:\\s*\\Q" + fileName + "\\E\\]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        // The pattern above uses the raw name; only the replacement string needs quoting, so a "$"
        // in the name is not read as a group reference.
        fileName = Matcher.quoteReplacement(fileName);
        text = matcher.replaceAll("!" + fileName + "!");
      }
    }

    return text;
  }

  /**
   * Applies a configured command to the issue as the rule's maintainer and returns true on success
   * or when the command is blank. Errors notify the maintainer only when notifyAboutCommandFailure
   * is set.
   */
  private boolean applyCommand(String commandText, Entity issue, FetchedMessage message, boolean notifyAboutCommandFailure, Entity _this_) throws MessagingException {
    // Emptiness is judged on the trimmed text, but the untrimmed text is what gets substituted and
    // parsed.
    if (isEmptyCommand(commandText == null ? null : commandText.trim())) {
      return true;
    }
    String command = commandText.replace(FROM_VARIABLE, message.getFromEmail().replace("\"", "\\\"")).replace(REPLY_TO_VARIABLE, message.getReplyTo().replace("\"", "\\\"")).replace(TO_VARIABLE, message.getRecipients(MimeMessage.RecipientType.TO).replace("\"", "\\\"")).replace(CC_VARIABLE, message.getRecipients(MimeMessage.RecipientType.CC).replace("\"", "\\\""));
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(_this_, "maintainer"));
      ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, issue);
      // Execution is attempted even when parsing found errors; hasErrors is checked afterwards.
      commandList.execute(false);
      if (!commandList.hasErrors()) {
        return true;
      }
      if (notifyAboutCommandFailure) {
        ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyCantExecuteCommand(commandList, AssociationSemantics.getToOne(_this_, "project"), message, AssociationSemantics.getToOne(_this_, "maintainer"));
      }
      return false;
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * When starRecipients is on, each recipient address that equals some user's email gets that
   * user's star tag on the issue; unknown addresses are ignored.
   */
  private void addWatchers(FetchedMessage message, Entity issue, Entity _this_) throws MessagingException {
    if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "starRecipients", Boolean.class, null)) {
      for (String recipient : Sequence.fromIterable(message.getRecipients())) {
        Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", recipient)));
        if (!(EntityOperations.equals(user, null))) {
          IssueTagImpl.addTag(issue, user, ((StarService) ServiceLocator.getBean("starService")).getStarName());
        }
      }
    }
  }

  /**
   * The address used as the rule's own notification sender is simply its "to" setting.
   */
  private String getNotificationsFromEmail(Entity _this_) {
    return (String) PrimitiveAssociationSemantics.get(_this_, "to", String.class, null);
  }

  /**
   * Writes the rule's settings to the info log, one group per line. Regexes are logged only when
   * they are set.
   */
  public void log(Entity _this_) {
    if (log.isInfoEnabled()) {
      log.info("[Settings] Project short name [" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this_, "project"), "shortName", String.class, null) + "]" + ", mailbox url [" + ((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "mailbox"), "Mailbox")).getUrl(AssociationSemantics.getToOne(_this_, "mailbox")) + "]" + ", maintainer [" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this_, "maintainer"), "login", String.class, "<no user>") + "]");
    }
    if (log.isInfoEnabled()) {
      log.info("[Settings] Folder [" + (String) PrimitiveAssociationSemantics.get(_this_, "folder", String.class, null) + "]" + ", to [" + (String) PrimitiveAssociationSemantics.get(_this_, "to", String.class, null) + "]" + ", ignore auto replies [" + PrimitiveAssociationSemantics.get(_this_, "filterAutoReplies", Boolean.class, null) + "]" + ", filter by regexes [" + PrimitiveAssociationSemantics.get(_this_, "filterByRegexes", Boolean.class, null) + "]");
    }
    if (isNotEmptyAutoReplyRegexes((String) PrimitiveAssociationSemantics.get(_this_, "autoReplyRegexes", String.class, null))) {
      if (log.isInfoEnabled()) {
        log.info("[Settings] Autoreply regexes [" + (String) PrimitiveAssociationSemantics.get(_this_, "autoReplyRegexes", String.class, null) + "]");
      }
    }
    String name = DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "fromPolicy"), "FromPolicy").getDisplayName(AssociationSemantics.getToOne(_this_, "fromPolicy"));
    if (log.isInfoEnabled()) {
      // Only the part of the from-policy display name before the first colon is logged.
      log.info("[Settings] From policy [" + name.substring(0, name.indexOf(":")) + "]");
    }
    if (log.isInfoEnabled()) {
      log.info("[Settings] New issue command [" + (String) PrimitiveAssociationSemantics.get(_this_, "newIssueCommand", String.class, null) + "]" + ", new comment command [" + (String) PrimitiveAssociationSemantics.get(_this_, "newCommentCommand", String.class, null) + "]");
    }
    if (log.isInfoEnabled()) {
      log.info("[Settings] Star recipients [" + PrimitiveAssociationSemantics.get(_this_, "starRecipients", Boolean.class, null) + "]" + ", delete after fetch [" + PrimitiveAssociationSemantics.get(_this_, "deleteAfterFetch", Boolean.class, null) + "]" + ", original timestamps [" + PrimitiveAssociationSemantics.get(_this_, "originalTimestamps", Boolean.class, null) + "]");
    }
  }

  /**
   * Maps the stored from-policy entity to its presentation string. Anything that is neither
   * auto-create nor default is reported as predefined.
   */
  public String getFromPolicyPresentation(Entity _this_) {
    if (DnqUtils._instanceOf(AssociationSemantics.getToOne(_this_, "fromPolicy"), "AutoCreateUserPolicy")) {
      return AutoCreateUserPolicyImpl.PRESENTATION;
    } else if (DnqUtils._instanceOf(AssociationSemantics.getToOne(_this_, "fromPolicy"), "DefaultUserPolicy")) {
      return DefaultUserPolicyImpl.PRESENTATION;
    } else {
      return PredefinedUserPolicyImpl.PRESENTATION;
    }
  }

  @Nullable
  public Entity getFromPolicyUser(Entity _this_) {
    if (DnqUtils._instanceOf(AssociationSemantics.getToOne(_this_, "fromPolicy"), "AutoCreateUserPolicy")) {
      return null;
    } else if (DnqUtils._instanceOf(AssociationSemantics.getToOne(_this_, "fromPolicy"), "DefaultUserPolicy")) {
      return AssociationSemantics.getToOne(DnqUtils.as(AssociationSemantics.getToOne(_this_, "fromPolicy"), "DefaultUserPolicy"), "user");
    } else {
      return AssociationSemantics.getToOne(DnqUtils.as(AssociationSemantics.getToOne(_this_, "fromPolicy"), "PredefinedUserPolicy"), "user");
    }
  }

  /**
   * Replaces the aggregated from-policy with a new one matching the presentation string. The user
   * is ignored for auto-create, and an unknown string leaves the current policy in place.
   */
  public void setFromPolicyFromPresentationAndUser(String policyPresentation, Entity user, Entity _this_) {
    if (policyPresentation.equals(AutoCreateUserPolicyImpl.PRESENTATION)) {
      AggregationAssociationSemantics.setOneToOne(_this_, "fromPolicy", "mailMapping", AutoCreateUserPolicyImpl.constructor());
    } else if (policyPresentation.equals(DefaultUserPolicyImpl.PRESENTATION)) {
      AggregationAssociationSemantics.setOneToOne(_this_, "fromPolicy", "mailMapping", DefaultUserPolicyImpl.constructor(user));
    } else if (policyPresentation.equals(PredefinedUserPolicyImpl.PRESENTATION)) {
      AggregationAssociationSemantics.setOneToOne(_this_, "fromPolicy", "mailMapping", PredefinedUserPolicyImpl.constructor(user));
    }
  }

  /**
   * Creates a new MailRule through the instance registered by run().
   */
  public static Entity constructor() {
    return ((MailRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * True when any value of the named header satisfies the predicate; a missing header yields
   * false.
   */
  private static boolean headerMatches(Message message, String headerName, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> predicate) throws MessagingException {
    String[] headers = message.getHeader(headerName);
    if (headers != null) {
      for (String header : headers) {
        if (predicate.invoke(header)) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isNotEmptyTo(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isEmptySubject(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Null-aware inequality: two nulls are equal, and a null against a non-null value is not equal.
   */
  private static boolean notEqual(Object first, Object second) {
    return (first != null ? !(first.equals(second)) : first != second);
  }

  public static boolean isNotEmptySubject(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptySmtpFrom(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyFromEmail(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isEmptyCommand(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isNotEmptyAutoReplyRegexes(String value) {
    return value != null && value.length() > 0;
  }
}
