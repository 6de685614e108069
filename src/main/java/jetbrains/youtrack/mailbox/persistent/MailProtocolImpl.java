/*
 * Registering the class also makes sure that one stored entity exists for each of the four
 * protocol constants, keyed by its name property. createAll skips any constant whose entity is
 * already stored, so running registration again adds no duplicates.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The four mail protocols, named as JavaMail names them, with their standard ports.
 */
public class MailProtocolImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MailProtocol";
  /**
   * The key property is name, so get() finds this entity by "pop3"; defaultPort is stored only
   * when the entity is created.
   */
  public static final PredefinedEntity POP = new PredefinedEntity(__ENTITY_TYPE__, "name", "pop3", "defaultPort", 110);
  public static final PredefinedEntity POPS = new PredefinedEntity(__ENTITY_TYPE__, "name", "pop3s", "defaultPort", 995);
  public static final PredefinedEntity IMAP = new PredefinedEntity(__ENTITY_TYPE__, "name", "imap", "defaultPort", 143);
  public static final PredefinedEntity IMAPS = new PredefinedEntity(__ENTITY_TYPE__, "name", "imaps", "defaultPort", 993);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    PredefinedEntity.createAll(POP, POPS, IMAP, IMAPS);
  }
}
