/*
 * Wraps one fetched mail message and derives the values used to turn it into issue content. The
 * constructor stores the id and the related message ids, then walks the parts once with a text
 * visitor to capture the plain and HTML bodies and the attachment flag; the sender and the subject
 * are read later, on demand, and cached. Body accessors choose between the plain and HTML forms.
 * They can strip quoted replies and signatures for a set of addresses and append the removed text
 * in a {cut >>>}...{cut} block, and HTML is wrapped in {html class=mailbox}...{html}. Attachments
 * are collected on request with AttachmentCollectorPartsVisitor, and traversal is skipped once the
 * message is known to have none.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

public class FetchedMessage {
  public static String MIME_TEXT = "text/*";
  public static String MIME_MULTIPART = "multipart/*";
  public static String MIME_MULTIPART_ALTERNATIVE = "multipart/alternative";
  public static String MESSAGE_RFC822 = "message/rfc822";
  public static String TEXT_PLAIN = "text/plain";
  public static String TEXT_HTML = "text/html";

  protected static Log log = LogFactory.getLog(FetchedMessage.class);
  /**
   * Null means unknown. It is set by the body traversal when the visitor decides, or after the
   * first attachment collection; false makes later getAttachments calls skip traversal.
   */
  private Boolean hasAttachments = null;
  private String fromEmail;
  private String fromName;
  /**
   * Milliseconds since the epoch, filled on the first getRecievedDate call.
   */
  private Long recievedDate = null;
  private String subject;
  private String rawSubject;
  private String htmlTextBody;
  private String plainTextBody;
  /**
   * Taken from the text visitor; it decides which body to use when the message lacks one of the
   * two forms.
   */
  public boolean isHtml = false;
  private boolean discardBracketsContent;

  private String myId;
  private Iterable<String> myRelatedIds;
  private Message myMessage;

  /**
   * setMessage must run before setRelatedIds and initMessageBody, because both read getMessage().
   */
  public FetchedMessage(Message message, final String id, boolean discardBracketsContent) throws MessagingException {
    setId(id);
    setMessage(message);
    this.discardBracketsContent = discardBracketsContent;
    setRelatedIds(MessageIdUtils.getRelatedMessagesId(getMessage()));
    initMessageBody();
  }

  @SuppressWarnings(value = "unchecked_cast")
  public String getFromName() throws MessagingException {
    // fetchFrom fills both the name and the email. A sender without a personal name leaves
    // fromName null, so every call reads the From header again.
    if (fromName == null) {
      fetchFrom();
    }
    return fromName;
  }

  @SuppressWarnings(value = "unchecked_cast")
  public String getFromEmail() throws MessagingException {
    if (fromEmail == null) {
      // Throws MessagingException when the message has no usable From address.
      fetchFrom();
    }
    return fromEmail;
  }

  @SuppressWarnings(value = "unchecked_cast")
  public String getSubject() throws MessagingException {
    if (subject == null) {
      // The raw subject is cleaned by SubjectParser, with bracketed content removed when
      // discardBracketsContent is set.
      subject = SubjectParser.stripSubject(getRawSubject(), discardBracketsContent);
    }
    return subject;
  }

  @SuppressWarnings(value = "unchecked_cast")
  public String getRawSubject() throws MessagingException {
    if (rawSubject == null) {
      rawSubject = getMessage().getSubject();
    }
    return rawSubject;
  }

  @SuppressWarnings(value = "unchecked_cast")
  public Long getRecievedDate() throws MessagingException {
    // A message without a received date gets the current time when this is called; the value is
    // then cached, so later calls return the same time.
    if (DateTimeOperations.compare(recievedDate, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      Date date = getMessage().getReceivedDate();
      recievedDate = (date == null ? System.currentTimeMillis() : DateTimeOperations.convert(date).longValue());
    }
    return recievedDate;
  }

  @SuppressWarnings(value = "unchecked_cast")
  private Iterable<String> selectRecipients(Address[] addresses) {
    List<String> recipients = ListSequence.fromList(new ArrayList<String>());
    if (addresses != null) {
      for (Address address : addresses) {
        if (address instanceof InternetAddress) {
          String email = ((InternetAddress) address).getAddress();
          if (email != null && email.length() > 0) {
            ListSequence.fromList(recipients).addElement(email);
          }
        }
      }
    }
    return recipients;
  }

  @SuppressWarnings(value = "unchecked_cast")
  public Iterable<String> getRecipients() throws MessagingException {
    Address[] addresses = getMessage().getAllRecipients();
    return selectRecipients(addresses);
  }

  @SuppressWarnings(value = "unchecked_cast")
  public String getReplyTo() throws MessagingException {
    Address[] addresses = getMessage().getReplyTo();

    // A missing or empty Reply-To falls back to the sender address; several addresses are joined
    // with spaces.
    if (addresses == null || addresses.length == 0) { //some clients does not set reply-to header at all
      return getFromEmail();
    }
    // The fallback tests only the raw array, so a Reply-To made up only of non-Internet or empty
    // addresses does not fall back to the sender.
    return trimReplyTo(IterableUtils.join(Sequence.fromIterable(selectRecipients(addresses)), " "));
  }

  @SuppressWarnings(value = "unchecked_cast")
  public String getRecipients(Message.RecipientType type) throws MessagingException {
    Address[] addresses = getMessage().getRecipients(type);
    return trimRecipients(IterableUtils.join(Sequence.fromIterable(selectRecipients(addresses)), " "));
  }

  @Nullable
  @SuppressWarnings(value = "unchecked_cast")
  public String getHtmlTextBody() throws MessagingException {
    // A non-empty HTML body is returned wrapped in wiki markup; null or empty is returned as is.
    return surroundHtmlWithWiki(htmlTextBody);
  }

  @Nullable
  @SuppressWarnings(value = "unchecked_cast")
  public String getPlainTextBody() throws MessagingException {
    return plainTextBody;
  }

  public boolean hasBothPlainTextAndHtml() {
    return ((this.htmlTextBody != null) && (this.htmlTextBody.length() > 0) && (this.plainTextBody != null) && (this.plainTextBody.length() > 0));
  }

  @Nullable
  @SuppressWarnings(value = "unchecked_cast")
  public String getStrippedTextBody(Set<String> fromEmails, boolean preferPlainText) throws MessagingException {
    String stripedResult;
    if (hasBothPlainTextAndHtml()) {
      if (preferPlainText) {
        stripedResult = getStripedPlainTextBody(fromEmails);
      } else {
        stripedResult = getStripedHtmlBody(fromEmails);
      }
    } else {
      if (isHtml) {
        stripedResult = getStripedHtmlBody(fromEmails);
      } else {
        stripedResult = getStripedPlainTextBody(fromEmails);
      }
    }
    return stripedResult;
  }

  @Nullable
  @SuppressWarnings(value = "unchecked_cast")
  public String getBody(boolean preferPlainText) throws MessagingException {
    String result;
    if (hasBothPlainTextAndHtml()) {
      if (preferPlainText) {
        result = getPlainTextBody();
      } else {
        result = getHtmlTextBody();
      }
    } else {
      if (isHtml) {
        if (preferPlainText && log.isWarnEnabled()) {
          log.warn("Requested plain text body, but message " + MessageIdUtils.getMessageId(getMessage()) + " has only html.");
        }
        result = getHtmlTextBody();
      } else {
        result = getPlainTextBody();
      }
    }
    return result;
  }

  /**
   * Filters the whole plain body once per address and keeps the shortest result together with its
   * removed part. If one address leaves 120 characters and another leaves 80, the 80-character
   * result wins. With no addresses, the body comes back unchanged.
   */
  private String getStripedPlainTextBody(Set<String> fromEmails) {
    Tuples._2<String, String> filteredResult;

    String body = plainTextBody;
    String quoteAndSignature = null;

    for (String fromEmail : SetSequence.fromSet(fromEmails)) {
      filteredResult = FilterUtils.filter(plainTextBody, fromEmail);
      if (filteredResult._0().length() < body.length()) {
        body = filteredResult._0();
        quoteAndSignature = filteredResult._1();
      }
    }

    String result = body;

    if (quoteAndSignature != null && quoteAndSignature.length() > 0) {
      result += "\n{cut >>>}" + quoteAndSignature + "{cut}";
    }

    return result;
  }

  private String getStripedHtmlBody(Set<String> fromEmails) {
    // Filtering works on the plain text when there is any, and on the HTML otherwise.
    String body = (plainTextBody != null && plainTextBody.length() != 0 ? plainTextBody : htmlTextBody);
    String quoteAndSignature = null;

    Tuples._2<String, String> filteredResult;

    for (String fromEmail : SetSequence.fromSet(fromEmails)) {
      filteredResult = FilterUtils.filter((plainTextBody != null && plainTextBody.length() != 0 ? plainTextBody : htmlTextBody), fromEmail);
      if (filteredResult._0().length() < body.length()) {
        body = filteredResult._0();
        quoteAndSignature = filteredResult._1();
      }
    }
    // When plain text exists, the removed part comes from HtmlMatcher, which maps the stripped
    // plain text onto the HTML. It is not taken from the filter loop above.
    if (plainTextBody != null && plainTextBody.length() > 0) {
      // map stripped plain text onto the html text
      Tuples._2<String, String> matchedResult = HtmlMatcher.match(body, htmlTextBody);
      quoteAndSignature = matchedResult._1();
      String result = surroundHtmlWithWiki(matchedResult._0());
      if (quoteAndSignature != null && quoteAndSignature.length() > 0) {
        result += "\n{cut >>>}" + surroundHtmlWithWiki(quoteAndSignature) + "{cut}";
      }
      return result;
    } else {
      // HTML-only message: the filtered HTML and its removed part are each wrapped directly.
      String result = surroundHtmlWithWiki(body);
      if (quoteAndSignature != null && quoteAndSignature.length() > 0) {
        result += "\n{cut >>>}" + surroundHtmlWithWiki(quoteAndSignature) + "{cut}";
      }
      return result;
    }
  }

  @SuppressWarnings(value = "unchecked_cast")
  public AttachmentCollectorPartsVisitor getAttachments(Set<String> usedNames) throws MessagingException {
    AttachmentCollectorPartsVisitor visitor = new AttachmentCollectorPartsVisitor(usedNames);
    if (hasAttachments == null || hasAttachments) {
      MessagePartsUtil.traverseParts(getMessage(), visitor);
      hasAttachments = !(QueryOperations.isEmpty(visitor.getAttachments()));
    }
    return visitor;
  }

  @SuppressWarnings(value = "unchecked_cast")
  private void fetchFrom() throws MessagingException {
    Address[] from = getMessage().getFrom();

    if (from == null || from.length == 0) {
      throw new MessagingException("From address not found");
    }

    for (int i = 0; i < from.length; i++) {
      if (from[i] instanceof InternetAddress) {
        InternetAddress internetAddress = (InternetAddress) from[i];
        if (isNotEmpty(internetAddress.getAddress())) {
          fromEmail = internetAddress.getAddress();
          fromName = internetAddress.getPersonal();
          return;
        }
      }
    }

    throw new MessagingException("Valid from address not found");
  }

  @SuppressWarnings(value = "unchecked_cast")
  private void initMessageBody() throws MessagingException {
    TextBodyPartsVisitor visitor = new TextBodyPartsVisitor();
    MessagePartsUtil.traverseParts(getMessage(), visitor);
    // keep the existing attachment flag unless the visitor determined it
    if (visitor.hasAttachment() != null) {
      hasAttachments = visitor.hasAttachment();
    }
    htmlTextBody = visitor.getHtmlDescription();
    plainTextBody = visitor.getPlainTextDescription();
    isHtml = visitor.hasHtml();
  }

  /**
   * The sender shows as "?" when From cannot be read, giving "[id:<?>]".
   */
  public String toDebugString() {
    String fromEmail1;
    try {
      fromEmail1 = getFromEmail();
    } catch (MessagingException e) {
      fromEmail1 = "?";
    }
    return "[" + getId() + ":<" + fromEmail1 + ">]";
  }

  public String getId() {
    return myId;
  }

  private void setId(String value) {
    myId = value;
  }

  public Iterable<String> getRelatedIds() {
    return myRelatedIds;
  }

  private void setRelatedIds(Iterable<String> value) {
    myRelatedIds = value;
  }

  public Message getMessage() {
    return myMessage;
  }

  private void setMessage(Message value) {
    myMessage = value;
  }

  /**
   * Trailing spaces, tabs and line breaks are removed before the closing tag, so "<p>Hi</p>\n"
   * becomes "{html class=mailbox}<p>Hi</p>{html}".
   */
  public static String surroundHtmlWithWiki(String input) {
    if ((input != null) && (input.length() > 0)) {
      final String openingWikiTag = "{html class=mailbox}";
      final String closingWikiTag = "{html}";
      return openingWikiTag + StringUtils.stripEnd(input, " \n\r\t") + closingWikiTag;
    } else {
      return input;
    }
  }

  /**
   * Trims while letting null through unchanged.
   */
  public static String trimReplyTo(String str) {
    return str == null ? null : str.trim();
  }

  public static String trimRecipients(String str) {
    return str == null ? null : str.trim();
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
