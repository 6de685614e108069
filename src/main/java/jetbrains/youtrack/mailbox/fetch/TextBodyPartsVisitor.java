/*
 * Collects the plain-text and HTML content of all visited parts and records whether any attachment
 * was seen. The text callbacks return false and the attachment callback returns true; the getters
 * return the collected text trimmed.
 */
package jetbrains.youtrack.mailbox.fetch;

import javax.mail.Part;

import org.jetbrains.annotations.NotNull;

public class TextBodyPartsVisitor implements MessagePartsVisitor {
  private StringBuilder htmlDescription = new StringBuilder();
  private StringBuilder plainTextDescription = new StringBuilder();
  private Boolean hasAttachment = false;

  @Override
  public boolean visitPlainText(String content) {
    plainTextDescription.append(content);
    return false;
  }

  @Override
  public boolean visitHtmlText(String content) {
    htmlDescription.append(content);
    return false;
  }

  @Override
  public boolean visitAttachment(Part part) {
    hasAttachment = true;
    return true;
  }

  @NotNull
  public String getHtmlDescription() {
    return htmlDescription.toString().trim();
  }

  @NotNull
  public String getPlainTextDescription() {
    return plainTextDescription.toString().trim();
  }

  public Boolean hasAttachment() {
    return hasAttachment;
  }

  public boolean hasHtml() {
    // Checks the untrimmed buffer, so whitespace-only HTML makes this true even though
    // getHtmlDescription returns "".
    return !htmlDescription.toString().isEmpty();
  }
}
