package jetbrains.youtrack.mailbox.fetch;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Walks a message's parts depth first and hands each to a visitor. A text callback's result says
 * whether the same text part is also offered to visitAttachment.
 */
public class MessagePartsUtil {
  public static void traverseParts(Part part, MessagePartsVisitor visitor) throws MessagingException {
    try {
      if (part.isMimeType(FetchedMessage.MIME_MULTIPART)) {
        Multipart multipart = (Multipart) part.getContent();
        for (int i = 0; i < multipart.getCount(); i++) {
          traverseParts(multipart.getBodyPart(i), visitor);
        }
      } else if (isBodyText(part) && part.isMimeType(FetchedMessage.TEXT_PLAIN)) {
        if (visitor.visitPlainText((String) part.getContent())) {
          visitor.visitAttachment(part);
        }
      } else if (isBodyText(part) && part.isMimeType(FetchedMessage.TEXT_HTML)) {
        if (visitor.visitHtmlText((String) part.getContent())) {
          visitor.visitAttachment(part);
        }
      } else {
        // named parts, parts marked attachment, attached messages, images and other non-text parts
        visitor.visitAttachment(part);
      }
    } catch (IOException e) {
      throw new MessagingException("Can't read message part", e);
    }
  }

  private static boolean isBodyText(Part part) throws MessagingException {
    return part.getFileName() == null && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition());
  }
}
