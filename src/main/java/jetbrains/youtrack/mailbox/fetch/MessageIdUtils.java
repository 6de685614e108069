package jetbrains.youtrack.mailbox.fetch;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Message ids without their angle brackets, as seen messages store them.
 */
public class MessageIdUtils {
  private static final Pattern ID = Pattern.compile("<([^<>]+)>");

  /**
   * A message without a Message-ID gets one made from its From, Date and Subject headers, so it is
   * the same at every fetch.
   */
  public static String getMessageId(Message message) throws FolderClosedException {
    try {
      String[] ids = message.getHeader("Message-ID");
      if (ids != null && ids.length > 0 && ids[0].trim().length() > 0) {
        return stripBrackets(ids[0]);
      }
      String key = header(message, "From") + "\n" + header(message, "Date") + "\n" + header(message, "Subject");
      return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + "@generated";
    } catch (FolderClosedException e) {
      throw e;
    } catch (MessagingException e) {
      throw new IllegalStateException("Can't read headers of message " + message.getMessageNumber(), e);
    }
  }

  /**
   * The ids named in In-Reply-To and References, each once, in that order.
   */
  public static Iterable<String> getRelatedMessagesId(Message message) throws MessagingException {
    Set<String> ids = new LinkedHashSet<String>();
    Matcher matcher = ID.matcher(header(message, "In-Reply-To") + " " + header(message, "References"));
    while (matcher.find()) {
      ids.add(matcher.group(1).trim());
    }
    return ids;
  }

  private static String stripBrackets(String id) {
    Matcher matcher = ID.matcher(id);
    return matcher.find() ? matcher.group(1).trim() : id.trim();
  }

  private static String header(Message message, String name) throws MessagingException {
    String[] values = message.getHeader(name);
    return values == null ? "" : String.join(" ", values);
  }
}
