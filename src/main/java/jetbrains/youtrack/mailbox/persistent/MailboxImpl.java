/*
 * Gives mailbox entities their behaviour for reading mail through JavaMail stores: defaults on
 * creation, timeout checks before flush, connection tests, folder listing, fetch runs and
 * deletion. Fetching and folder listing both run through doInsideFetchLock, which asks the
 * mailboxLifecycle bean to start the mailbox and skips the job if it reports the mailbox as
 * already running. Inside, a transaction is opened and connect builds a Store via getStore,
 * connects it, hands it to a callback and closes it. Timeouts are stored in seconds, capped by
 * getMaxTimeout (60 when hosted, 300 otherwise) and turned into millisecond session properties.
 * Instance methods act on the entity passed as the trailing me argument, keeping progress in its
 * status, lastFetchStart and lastFetch properties.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.scheduling.SchedulingOptions;
import jetbrains.youtrack.core.ssl.SSLContextFactory;
import jetbrains.youtrack.mailbox.fetch.EmailFetcher;
import jetbrains.youtrack.mailbox.notifications.NotificationsService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

/**
 * One shared instance serves every Mailbox entity; it keeps no per-mailbox fields, and each method
 * reads and writes the entity it is given.
 */
public class MailboxImpl extends BasePersistentClassImpl {

  /**
   * Key under which run registers this instance and under which constructor and the
   * getPersistentClassInstance calls look it up.
   */
  private static String __ENTITY_TYPE__ = "Mailbox";

  /** Maximum value of connection and socket timeout in seconds */
  public static final int MAX_TIMEOUT = 300;

  /** Default maximum count of fetched messages */
  public static final int MAX_FETCHED_COUNT = Integer.MAX_VALUE;
  /** Default maximum count of fetched messages for hosted youtrack */
  public static final int MAX_FETCHED_COUNT_FOR_HOSTED_YOUTRACK = Integer.getInteger("jetbrains.youtrack.maxFetchedCountForHosted", 100);

  /** VM flag which allows to disable mailbox integration. */
  public static final boolean DISABLE_MAILBOX_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableMailboxIntegration");

  /**
   * Registers this instance for the Mailbox type; constructor and every
   * getPersistentClassInstance(…, "Mailbox") lookup depend on this having run first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Sets defaults so a new mailbox passes executeBeforeFlushTrigger without edits: the 30-second
   * timeouts lie inside both caps of 60 and 300.
   */
  @Override
  protected Entity _constructor(String type) {
    Entity result = super._constructor(type);

    DirectedAssociationSemantics.setToOne(result, "protocol", MailProtocolImpl.POP.get());
    // Must follow the protocol assignment, because the port is copied from the defaultPort of the
    // protocol just linked.
    PrimitiveAssociationSemantics.set(result, "port", (Comparable<Object>) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(result, "protocol"), "defaultPort", Integer.class, null), Integer.class);
    PrimitiveAssociationSemantics.set(result, "connectionTimeOut", 30, Integer.class);
    PrimitiveAssociationSemantics.set(result, "socketTimeOut", 30, Integer.class);
    PrimitiveAssociationSemantics.set(result, "exchangeCompatibilityMode", false, Boolean.class);

    return result;
  }

  /**
   * Rejects a timeout outside 1..getMaxTimeout(), but only when the entity is new or that field
   * changed, so older out-of-range values survive unrelated edits.
   */
  @Override
  public void executeBeforeFlushTrigger(Entity it) {
    super.executeBeforeFlushTrigger(it);

    int maxTimeout = MailboxImpl.getMaxTimeout();
    // Example: when hosted the cap is 60, so a connectionTimeOut of 90 or 0 fails here; because of
    // the else-if, only the first failing field is reported.
    if ((EntityOperations.isNew(it) || EntityOperations.hasChanges((TransientEntity) it, "connectionTimeOut")) && (!((Integer) PrimitiveAssociationSemantics.get(it, "connectionTimeOut", Integer.class, null) > 0 && (Integer) PrimitiveAssociationSemantics.get(it, "connectionTimeOut", Integer.class, null) <= maxTimeout))) {
      // A removed entity gets an error not bound to it; otherwise the error is attached to the
      // entity.
      throw (EntityOperations.isRemoved(it) ? new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("Mailbox.Connection_Timeout_should_be_integer_from_1_to", maxTimeout))) : new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("Mailbox.Connection_Timeout_should_be_integer_from_1_to", maxTimeout), (TransientEntity) it)));
    } else if ((EntityOperations.isNew(it) || EntityOperations.hasChanges((TransientEntity) it, "socketTimeOut")) && (!((Integer) PrimitiveAssociationSemantics.get(it, "socketTimeOut", Integer.class, null) > 0 && (Integer) PrimitiveAssociationSemantics.get(it, "socketTimeOut", Integer.class, null) <= maxTimeout))) {
      throw (EntityOperations.isRemoved(it) ? new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("Mailbox.Socket_Timeout_should_be_integer_from_1_to", maxTimeout))) : new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("Mailbox.Socket_Timeout_should_be_integer_from_1_to", maxTimeout), (TransientEntity) it)));
    }
  }

  /**
   * Converts the lastFetch millisecond timestamp to the default time zone and prints it with the
   * "optimal" format in the localizer's locale.
   */
  public String getLastFetchPresentation(final Entity me) {
    return DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(me, "lastFetch", null), DateTimeZone.getDefault()), DateFormats.INSTANCE.getFormatter("optimal"), (((Localizer) ServiceLocator.getBean("localizer"))).getLocale());
  }

  /**
   * Lowers the stored value to the current cap but never raises it; e.g. a stored 300 on a hosted
   * instance yields 60.
   */
  public int getConnectionTimeOut(final Entity me) {
    return Math.min(MailboxImpl.getMaxTimeout(), ((Integer) PrimitiveAssociationSemantics.get(me, "connectionTimeOut", Integer.class, null)).intValue());
  }

  public int getSocketTimeOut(final Entity me) {
    return Math.min(MailboxImpl.getMaxTimeout(), ((Integer) PrimitiveAssociationSemantics.get(me, "socketTimeOut", Integer.class, null)).intValue());
  }

  /**
   * Keeps rules that are neither disabled nor attached to an archived project.
   */
  public Iterable<Entity> getActiveRules(final Entity me) {
    return QueryOperations.query(AssociationSemantics.getToMany(me, "rules"), "MailRule", new UnaryNot(new Or(new LinksEqualDecorator("project", new PropertyEqual("archived", Boolean.TRUE), "Project"), new PropertyEqual("disabled", Boolean.TRUE))));
  }

  /**
   * Collects the connection fields, with the port falling back to the protocol's defaultPort when
   * the stored port is not positive, and hands them to the static checkConnection, so the callback
   * runs later on an executor thread.
   */
  public void checkConnection(_FunctionTypes._void_P1_E0<? super MessagingException> callback, final Entity me) {
    String host = (String) PrimitiveAssociationSemantics.get(me, "host", String.class, null);
    int port = ((Integer) PrimitiveAssociationSemantics.get(me, "port", Integer.class, null)).intValue() > 0 ? ((Integer) PrimitiveAssociationSemantics.get(me, "port", Integer.class, null)).intValue() : ((Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(me, "protocol"), "defaultPort", Integer.class, null)).intValue();
    String protocolName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(me, "protocol"), "name", String.class, null);
    boolean exchangeCompatibilityMode = (Boolean) PrimitiveAssociationSemantics.get(me, "exchangeCompatibilityMode", Boolean.class, null);
    String login = (String) PrimitiveAssociationSemantics.get(me, "login", String.class, null);
    String password = (String) PrimitiveAssociationSemantics.get(me, "password", String.class, null);
    int connectionTimeout = getConnectionTimeOut(me);
    int socketTimeout = ((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).getSocketTimeOut(me);
    Entity sslKey = AssociationSemantics.getToOne(me, "sslKey");

    MailboxImpl.checkConnection(host, port, exchangeCompatibilityMode, login, password, protocolName, connectionTimeout, socketTimeout, sslKey, callback);
  }

  /**
   * Runs process on the quartzThreadExecutor with the default fetch limit and returns at once.
   */
  public void processAsync(final Entity me) {
    ((Executor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        MailboxImpl.this.process(me);
      }
    });
  }

  /**
   * Does nothing when the mailbox is already running or has no active rules; in the latter case
   * lastFetchStart, status and lastFetch stay untouched.
   */
  public void process(final int maxFetchCount, final Entity me) {
    MailboxImpl.doInsideFetchLock(me, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Iterable<Entity> activeRules = MailboxImpl.this.getActiveRules(me);
            if (!(QueryOperations.isEmpty(activeRules))) {
              // Recorded before isCanceling is first called, because isCronJobTooLong measures the
              // run's duration from this timestamp.
              PrimitiveAssociationSemantics.set(me, "lastFetchStart", System.currentTimeMillis());
              MailboxImpl.this.updateStatus(new LocalizationObject("Mailbox.Start_mail_fetching"), null, me);

              try {
                // The run counts as canceling once the lifecycle reports a cancel request or the
                // run has lasted too long; it is checked before each rule and inside the shared
                // EmailFetcher.
                final _FunctionTypes._return_P0_E0<? extends Boolean> isCanceling = new _FunctionTypes._return_P0_E0<Boolean>() {
                  public Boolean invoke() {
                    return ((((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle"))).isCanceling(me) || SchedulingOptions.isCronJobTooLong((Long) PrimitiveAssociationSemantics.get(me, "lastFetchStart", null)));
                  }
                };

                MailboxImpl.this.connect(new _FunctionTypes._void_P1_E0<Store>() {
                  public void invoke(Store store) {
                    EmailFetcher folderFetcher = new EmailFetcher(me, store, maxFetchCount, isCanceling);
                    // All rules share one EmailFetcher and one store connection; remaining rules
                    // are skipped as soon as canceling is detected.
                    for (Entity mapping : Sequence.fromIterable(activeRules).toListSequence()) {
                      if (isCanceling.invoke()) {
                        break;
                      }
                      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(mapping, "MailRule")).process(folderFetcher, mapping);
                    }
                  }
                }, me);
                // Evaluated again here, so a cancel or time-out arriving after the last rule still
                // reports canceled.
                MailboxImpl.this.updateStatus((isCanceling.invoke() ? new LocalizationObject("Mailbox.Mail_fetching_canceled") : new LocalizationObject("Mailbox.Finished_mail_fetching")), null, me);
              } catch (MessagingException err) {
                // Only MessagingException from connecting or fetching is turned into a failed
                // status; other exceptions propagate out of the transaction.
                MailboxImpl.this.updateStatus(new LocalizationObject("Mailbox.Failed_to_fetch"), err, me);
              }

              // Reached after success, cancellation and a caught MessagingException alike.
              PrimitiveAssociationSemantics.set(me, "lastFetch", System.currentTimeMillis());
            }
          }
        });
      }
    });
  }

  /**
   * Uses getMaxFetchedCount: 100 by default on hosted instances, otherwise unlimited.
   */
  public void process(final Entity me) {
    MailboxImpl.this.process(MailboxImpl.getMaxFetchedCount(), me);
  }

  /**
   * Logs the default-language message (at warn with the exception when err is given, otherwise at
   * info), stores the localized text in status, and flushes at once so the status is saved while a
   * long fetch is still running.
   */
  public void updateStatus(LocalizationObject newStatus, Exception err, final Entity me) {
    if (err != null) {
      if (MailboxImpl.log.isWarnEnabled()) {
        MailboxImpl.log.warn(((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).toDebugString(me) + "[Status] " + newStatus.getDefaultMessage(), err);
      }
    } else {
      if (MailboxImpl.log.isInfoEnabled()) {
        MailboxImpl.log.info(((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).toDebugString(me) + "[Status] " + newStatus.getDefaultMessage());
      }
    }
    PrimitiveAssociationSemantics.set(me, "status", newStatus.getLocalizedMessage(), String.class);
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * Produces the log prefix "[id:url]: " used by every log call here.
   */
  public String toDebugString(final Entity me) {
    return "[" + me.toIdString() + ":" + ((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).getUrl(me) + "]: ";
  }

  public String getUrl(final Entity me) {
    return (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(me, "protocol"), "name", String.class, null)) + "://" + ((String) PrimitiveAssociationSemantics.get(me, "login", String.class, null)) + "@" + ((String) PrimitiveAssociationSemantics.get(me, "host", String.class, null)) + ":" + PrimitiveAssociationSemantics.get(me, "port", Integer.class, null));
  }

  /**
   * Returns full names of folders found depth-first from the store's root; yields an empty list if
   * the mailbox is already running, and on a listing or connection error logs it and returns what
   * was collected so far.
   */
  public Iterable<String> getFolders(final int limit, final Entity me) {
    final List<String> folders = ListSequence.fromList(new ArrayList<String>());

    MailboxImpl.doInsideFetchLock(me, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            try {
              ((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).connect(new _FunctionTypes._void_P1_E0<Store>() {
                public void invoke(Store store) {
                  try {
                    Folder rootFolder = store.getDefaultFolder();
                    final List<Folder> stack = ListSequence.fromList(new ArrayList<Folder>());
                    ListSequence.fromList(stack).addElement(rootFolder);

                    // limit counts folders visited, root included, so limit 1 visits only the
                    // root, whose empty name is not added.
                    for (int count = 0; ListSequence.fromList(stack).isNotEmpty() && count < limit && !(((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isCanceling(me)); count++) {
                      // Taking from the end makes the list a stack, giving depth-first order with
                      // siblings visited in reverse of listing order.
                      Folder current = ListSequence.fromList(stack).removeLastElement();
                      String folderName = current.getFullName();
                      if (folderName != null && folderName.length() > 0) {
                        ListSequence.fromList(folders).addElement(folderName);
                      }
                      // Children are listed only for folders whose type allows subfolders.
                      if ((current.getType() & Folder.HOLDS_FOLDERS) != 0) {
                        for (Folder subFolder : current.list()) {
                          ListSequence.fromList(stack).addElement(subFolder);
                        }
                      }
                    }
                  } catch (MessagingException e) {
                    if (MailboxImpl.log.isWarnEnabled()) {
                      MailboxImpl.log.warn(((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).toDebugString(me) + "Can't get list of folders", e);
                    }
                  }
                }
              }, me);
            } catch (MessagingException e) {
              if (MailboxImpl.log.isWarnEnabled()) {
                MailboxImpl.log.warn(((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).toDebugString(me) + "Can't connect to get list of folders", e);
              }
            }
          }
        });
      }
    });
    return folders;
  }

  /**
   * Builds and connects a Store, passes it to process, and closes it in finally even if process
   * throws; a close failure is only logged so the original exception still propagates. A null
   * process just tests the connection.
   */
  private void connect(@Nullable _FunctionTypes._void_P1_E0<? super Store> process, final Entity me) throws MessagingException {
    Store store = null;
    try {
      store = getStore((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(me, "protocol"), "name", String.class, null), (Boolean) PrimitiveAssociationSemantics.get(me, "exchangeCompatibilityMode", Boolean.class, null), ((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).getConnectionTimeOut(me), ((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).getSocketTimeOut(me), AssociationSemantics.getToOne(me, "sslKey"));
      // Same port fallback as checkConnection: a stored port of 0 or less uses the protocol's
      // defaultPort.
      store.connect((String) PrimitiveAssociationSemantics.get(me, "host", String.class, null), ((Integer) PrimitiveAssociationSemantics.get(me, "port", Integer.class, null)).intValue() > 0 ? ((Integer) PrimitiveAssociationSemantics.get(me, "port", Integer.class, null)).intValue() : ((Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(me, "protocol"), "defaultPort", Integer.class, null)).intValue(), (String) PrimitiveAssociationSemantics.get(me, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(me, "password", String.class, null));
      if (process != null) {
        process.invoke(store);
      }
    } finally {
      if (store != null) {
        try {
          store.close();
        } catch (MessagingException e) {
          if (MailboxImpl.log.isErrorEnabled()) {
            MailboxImpl.log.error(((MailboxImpl) DnqUtils.getPersistentClassInstance(me, "Mailbox")).toDebugString(me) + "Can't close store", e);
          }
        }
      }
    }
  }

  /**
   * Compares the time since lastFetchStart with the hosted minimum interval between cron runs.
   */
  public boolean nextFetchIsAllowed(final Entity me) {
    return SchedulingOptions.isNextCronJobAllowed((Long) PrimitiveAssociationSemantics.get(me, "lastFetchStart", null), SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack());
  }

  /**
   * Notifies the maintainer of every rule on the mailbox, disabled ones included, since rules is
   * not filtered here.
   */
  public void notifyMaintainersAboutInacceptedCronExpression(final Entity me) throws MessagingException {
    for (Entity rule : Sequence.fromIterable(AssociationSemantics.getToMany(me, "rules"))) {
      ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyCronExpressionIsInvalid(AssociationSemantics.getToOne(rule, "maintainer"));
    }
  }

  /**
   * Static factory; relies on run having registered the instance under __ENTITY_TYPE__.
   */
  public static Entity constructor() {
    return ((MailboxImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  protected static Log log = LogFactory.getLog(MailboxImpl.class);

  public static int getMaxTimeout() {
    return ConfigurationUtil.isYoutrackHosted() ? 60 : MAX_TIMEOUT;
  }

  /**
   * Hosted installs use the jetbrains.youtrack.maxFetchedCountForHosted system property, default
   * 100.
   */
  public static int getMaxFetchedCount() {
    return ConfigurationUtil.isYoutrackHosted() ? MAX_FETCHED_COUNT_FOR_HOSTED_YOUTRACK : Integer.MAX_VALUE;
  }

  /**
   * Timeouts outside 1..cap are replaced by the cap rather than rejected; e.g. 0 seconds on a
   * non-hosted instance becomes 300 and is written as "300000" ms. Keys are built from the
   * protocol name, such as mail.imap.timeout.
   */
  private static Store getStore(String protocolName, boolean exchangeCompatibilityMode, int connectionTimeoutSec, int socketTimeoutSec, Entity sslKey) throws NoSuchProviderException {
    // System properties act as defaults, so values set below take precedence without changing them
    // globally.
    Properties properties = new Properties(System.getProperties());
    int maxTimeout = MailboxImpl.getMaxTimeout();
    if (connectionTimeoutSec <= 0 || connectionTimeoutSec > maxTimeout) {
      connectionTimeoutSec = maxTimeout;
    }
    properties.setProperty("mail." + protocolName + ".connectiontimeout", String.valueOf(connectionTimeoutSec * 1000));
    if (socketTimeoutSec <= 0 || socketTimeoutSec > maxTimeout) {
      socketTimeoutSec = maxTimeout;
    }
    properties.setProperty("mail." + protocolName + ".timeout", String.valueOf(socketTimeoutSec * 1000));
    properties.put("mail." + protocolName + ".starttls.enable", true);
    // The SSL socket factory comes from a context built for the mailbox's sslKey, used together
    // with STARTTLS.
    properties.put("mail." + protocolName + ".ssl.socketFactory", (((SSLContextFactory) ServiceLocator.getBean("sslContextFactory"))).createContext(sslKey).getSocketFactory());
    // Exchange compatibility switches off the PLAIN, NTLM and GSSAPI authentication mechanisms.
    if (exchangeCompatibilityMode) {
      properties.put("mail." + protocolName + ".auth.plain.disable", true);
      properties.put("mail." + protocolName + ".auth.ntlm.disable", true);
      properties.put("mail." + protocolName + ".auth.gssapi.disable", true);
    }
    properties.put("mail." + protocolName + ".fetchsize", 1024 * 1024);
    // Session.getInstance creates a fresh session each time, so one mailbox's timeouts and SSL
    // settings do not reach another's.
    Session session = Session.getInstance(properties, null);
    Store store = session.getStore(protocolName);
    ((MailboxWatchdog) ServiceLocator.getBean("mailboxIntegrationWatchdog")).watchFor(store);
    return store;
  }

  /**
   * finish is called only when startIfNotRunning succeeded, and in finally, so a failing job still
   * releases the mailbox.
   */
  private static void doInsideFetchLock(Entity server, _FunctionTypes._void_P0_E0 job) {
    boolean started = ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).startIfNotRunning(server);
    if (!started) {
      // already started
      return;
    }
    try {
      job.invoke();
    } finally {
      ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).finish(server);
    }
  }

  /**
   * Returns the password of the first mailbox with the same host and login, or null when there is
   * none.
   */
  @Nullable
  public static String tryToGuessPassword(String host, String login) {
    Entity similarMailbox = QueryOperations.getFirst(QueryOperations.query(null, "Mailbox", new And(new PropertyEqual("host", host), new PropertyEqual("login", login))));
    return (EntityOperations.equals(similarMailbox, null) ? null : (String) PrimitiveAssociationSemantics.get(similarMailbox, "password", String.class, null));
  }

  /**
   * Runs on an executor thread; the callback receives null on success or the MessagingException
   * from getStore, connecting or closing. Other exceptions never reach the callback.
   */
  public static void checkConnection(final String host, final int port, final boolean exchangeCompatibilityMode, final String login, final String password, final String protocolName, final int connectionTimeout, final int socketTimeout, final Entity sslKey, final _FunctionTypes._void_P1_E0<? super MessagingException> callback) {
    ((Executor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        try {
          Store store = null;
          try {
            store = MailboxImpl.getStore(protocolName, exchangeCompatibilityMode, connectionTimeout, socketTimeout, sslKey);
            store.connect(host, port, login, password);
          } finally {
            if (store != null) {
              store.close();
            }
          }
          callback.invoke(null);
        } catch (MessagingException e) {
          callback.invoke(e);
        }
      }
    });
  }

  /**
   * Suspends the store's GC and has the rule engine ignore this thread for the whole deletion,
   * restoring both in finally even when removal fails.
   */
  public static void deleteMailbox(final Entity mailbox) {
    final Environment env = ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore")).getEnvironment();
    // suspend GC while the mailbox and its related entities are removed
    env.suspendGC();
    try {

      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      // Disabling rules first means getActiveRules returns none of them, so a fetch started
      // meanwhile does nothing for this mailbox.
      for (Entity rule : Sequence.fromIterable(AssociationSemantics.getToMany(mailbox, "rules"))) {
        PrimitiveAssociationSemantics.set(rule, "disabled", true, Boolean.class);
      }
      // Saves the disabled flags before the potentially long batched removal starts.
      DnqUtils.getCurrentTransientSession().flush();
      final String debugPrefix = ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).toDebugString(mailbox);
      // Removes seen messages in batches of 1000, logging each batch with the message count filled
      // into the %d.
      RefactoringUtil.processInBatchesReducingSequence(debugPrefix + "Removed %d related seen messages", AssociationSemantics.getToMany(mailbox, "seenMessages"), new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity it) {
          EntityOperations.remove(it);
        }
      }, 1000);
      EntityOperations.remove(mailbox);
      DnqUtils.getCurrentTransientSession().flush();
      if (MailboxImpl.log.isInfoEnabled()) {
        MailboxImpl.log.info(debugPrefix + "Deleted");
      }
    } finally {
      // enable GC back
      env.resumeGC();
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }
}
