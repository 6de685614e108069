/*
 * Callback interface that receives a message's plain text, HTML text and attachment parts, each
 * returning a boolean to the caller.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

public interface MessagePartsVisitor {
  boolean visitPlainText(String content);

  boolean visitHtmlText(String content);

  boolean visitAttachment(Part part) throws IOException, MessagingException;
}
