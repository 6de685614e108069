/*
 * Checks the admin page that lists the messages a mailbox has processed: paging, switching
 * mailbox, how each row is rendered, deleting a row, the mailbox combobox's options and what a
 * non-admin gets. One transaction seeds 30 filtered messages into the host's mailbox, and three
 * varied messages with an issue and a comment into a second mailbox. The test then opens the page
 * and fires its events through a BaseApplication as the admin, and asserts on the returned HTML.
 * Component ids for later events are read from that HTML with regexes.
 */
package jetbrains.youtrack.mailbox.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.PredefinedEntity;
import jetbrains.youtrack.mailbox.persistent.SeenMessageImpl;
import jetbrains.youtrack.mailbox.persistent.SeenMessageStatusImpl;
import org.junit.jupiter.api.Test;
import standin.MailboxHost;
import webr.framework.controller.BaseApplication;

class SeenMessagesPageTest {
  private static final long JAN_1_2024_UTC = 1704067200000L;

  @Test
  void adminsGetThePagedListAndItsEventsOthersGetNothing() {
    try (MailboxHost host = MailboxHost.boot()) {
      Entity big = host.getMailbox();
      // The second mailbox shares the host mailbox's protocol but has its own host, port and
      // login, so its URL differs and the page can tell the two apart.
      Entity small = host.transaction(() -> {
        Entity mailbox = MailboxImpl.constructor();
        mailbox.setLink("protocol", big.getLink("protocol"));
        mailbox.setProperty("host", "127.0.0.1");
        mailbox.setProperty("port", 995);
        mailbox.setProperty("login", "other@localhost");
        // Message i is received i minutes after the base time, so m29 is the newest. With 25 rows
        // a page and the newest first, page one holds m29 to m5 and page two holds m4 to m0.
        for (int i = 0; i < 30; i++) {
          seen(big, "<m" + i + "@b>", i, "s@b", null, SeenMessageStatusImpl.FILTERED_MESSAGE, null, null);
        }
        Entity issue = IssueImpl.constructor(host.getReporter(), host.getProject());
        // The quotes in the summary check escaping in the issue link's title, which shows them as
        // &quot;.
        issue.setProperty("summary", "Printer \"on fire\"");
        // The text is longer than 20 characters, so the cut is visible: the row shows "A comment
        // longer tha", exactly 20 characters. The long message id below is likewise cut to
        // "<a-very-long-message", 20 characters, and the full id stays in the title.
        Entity comment = IssueCommentImpl.constructor("A comment longer than twenty characters", host.getReporter(), issue);
        // Minutes 0, 1 and 2 put newest@a first and short@a last. The login on this row is
        // rendered as a user link, while rows without a login show the bare address in angle
        // brackets.
        seen(mailbox, "<short@a>", 0, "jane@localhost", "jane", SeenMessageStatusImpl.ISSUE_CREATED, issue, null);
        seen(mailbox, "<a-very-long-message-id-0123456789@example.com>", 1, "x@y", null, SeenMessageStatusImpl.BANNED_USER, null, comment);
        seen(mailbox, "<newest@a>", 2, "z@y", null, SeenMessageStatusImpl.COMMENT_CREATED, null, null);
        host.getAdmin().setProperty("timeZone", "Asia/Tokyo");
        return mailbox;
      });
      String bigUrl = url(host, big);
      String smallUrl = url(host, small);
      BaseApplication window = new BaseApplication();

      // No mailbox given: the first one, 25 rows newest first, and a pager whose links are offsets.
      String page = host.asUser(host.getAdmin(), () -> window.open("/MailboxSeenMessages"));
      assertTrue(page.contains("<title>Mailbox Processed Messages | Issue Tracker</title>"), page);
      assertTrue(page.contains("value=\"" + bigUrl + "\""));
      assertTrue(page.contains(smallUrl));
      assertEquals(25, count(page, ".delete\""));
      assertTrue(page.indexOf("&lt;m29@b&gt;") < page.indexOf("&lt;m5@b&gt;") && !page.contains("&lt;m4@b&gt;"));
      assertTrue(page.contains("<span class=\"current\">1</span>"));
      // targetPage carries a row offset, 25 for the second page, not a page number.
      String next = "/MailboxSeenMessages?mailbox=" + big.toIdString() + "&targetPage=25";
      assertTrue(page.contains("<a href=\"" + next.replace("&", "&amp;") + "\">2</a>"), page);

      String second = host.asUser(host.getAdmin(), () -> window.open(next));
      assertEquals(5, count(second, ".delete\""));
      assertTrue(second.contains("&lt;m4@b&gt;") && second.contains("&lt;m0@b&gt;") && !second.contains("&lt;m5@b&gt;"));
      assertTrue(second.contains("<span class=\"current\">2</span>"));

      // Switching mailbox from the second page shows the first page of the other one, without pager.
      String combobox = group(second, "cn=\"([^\"]*\\.mbcb)\"");
      assertTrue(combobox.startsWith("SmartAdmin.MailboxSeenMessages."), combobox);
      String switched = host.asUser(host.getAdmin(), () -> window.fire(combobox + ".change", Map.of(combobox, small.toIdString())));
      // Three rows fit on one page, so the switched page renders no pager.
      assertEquals(3, count(switched, ".delete\""), switched);
      assertTrue(switched.contains("value=\"" + smallUrl + "\""));
      assertFalse(switched.contains("class=\"pager\""));
      assertTrue(switched.indexOf("&lt;newest@a&gt;") < switched.indexOf("&lt;short@a&gt;"));
      assertTrue(switched.contains("<td title=\"&lt;a-very-long-message-id-0123456789@example.com&gt;\">&lt;a-very-long-message</td>"));
      assertTrue(switched.contains(" 9:01"), "received 00:01 UTC, shown in the admin's Tokyo time");
      assertTrue(switched.contains("<a href=\"/users/jane\">jane</a> &lt;jane@localhost&gt;"));
      assertTrue(switched.contains("<td>&lt;x@y&gt;</td>"));
      assertTrue(switched.contains("<td style=\"color: red\">Banned user</td>") && switched.contains("<td style=\"\">Issue created</td>"));
      assertTrue(switched.contains("<a title=\"Printer &quot;on fire&quot;\" href=\"/issue/DEMO-1\">DEMO-1</a>"));
      assertTrue(switched.contains(">A comment longer tha</a>") && switched.contains("no issue") && switched.contains("no comment"));

      // Delete removes the row's message and answers the list without it.
      Matcher delete = Pattern.compile("cn=\"([^\"]*)\\.delete\" p0=\"(\\d+)\"").matcher(switched);
      assertTrue(delete.find());
      String refreshed = host.asUser(host.getAdmin(), () -> window.fire(delete.group(1) + ".methodCall_delete", Map.of("__param__message", delete.group(2))));
      assertEquals(2, count(refreshed, ".delete\""));
      assertFalse(refreshed.contains("newest@a"));
      assertEquals(2, (int) host.transaction(() -> count(small.getLinks("seenMessages"))));

      String options = host.asUser(host.getAdmin(), () -> window.fire(combobox + ".Load", Map.of("prefix", "")));
      assertTrue(options.contains(bigUrl) && options.contains(smallUrl) && options.contains("update(a)"), options);

      // A user without ADMIN_READ_APP gets nothing, and the URL is kept for after signing in.
      String denied = "/MailboxSeenMessages?mailbox=" + small.toIdString();
      assertEquals("", host.asUser(host.getReporter(), () -> new BaseApplication().open(denied)));
      assertEquals("http://localhost:8080" + denied, ((SecurityNavigator) host.getContext().getBean("securityNavigator")).getRequestedUrl());
    }
  }

  /**
   * Builds one processed message inside the caller's transaction and adds it to the mailbox's
   * seenMessages. A null login, issue or comment leaves that field unset, which the page renders
   * as "no issue" or "no comment".
   */
  private static void seen(Entity mailbox, String id, int minute, String from, String login, PredefinedEntity status, Entity issue, Entity comment) {
    Entity message = SeenMessageImpl.constructor();
    message.setProperty("id", id);
    message.setProperty("recieveDate", JAN_1_2024_UTC + minute * 60000L);
    message.setProperty("fromEmail", from);
    message.setProperty("userLogin", login);
    message.setLink("status", status.get());
    message.setLink("issue", issue);
    message.setLink("comment", comment);
    mailbox.addLink("seenMessages", message);
  }

  private static String url(MailboxHost host, Entity mailbox) {
    return host.transaction(() -> ((MailboxImpl) host.getContext().getBean(MailboxImpl.class)).getUrl(mailbox));
  }

  /**
   * Fails the test, naming the regex, when nothing matches; otherwise returns the first capture
   * group.
   */
  private static String group(String text, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    assertTrue(matcher.find(), regex);
    return matcher.group(1);
  }

  /**
   * Counts occurrences as the number of pieces minus one. The limit -1 keeps trailing empty
   * pieces, so "r1.delete\"r2.delete\"" splits into three pieces and counts 2. Pattern.quote stops
   * the dot from acting as a regex wildcard.
   */
  private static int count(String text, String part) {
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  private static int count(Iterable<Entity> entities) {
    int size = 0;
    for (Entity ignored : entities) {
      size++;
    }
    return size;
  }
}
