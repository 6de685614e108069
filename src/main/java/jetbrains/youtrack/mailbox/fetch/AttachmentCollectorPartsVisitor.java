/*
 * Collects the attachment parts of a mail message as issue attachment entities while a part
 * traversal calls its visit methods. Text visits are accepted and ignored. Each attachment part
 * with a missing, attachment or inline disposition becomes an entity under a file name that is not
 * yet in the caller's name set, and that name is then added to the set. Content-ID headers wrapped
 * in angle brackets are recorded under the chosen file name. After traversal, callers read the
 * entities with getAttachments and look up ids with getContentId.
 */
package jetbrains.youtrack.mailbox.fetch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentCollectorPartsVisitor implements MessagePartsVisitor {
  private static final String CONTENT_ID_HEADER = "Content-ID";

  protected static Log log = LogFactory.getLog(AttachmentCollectorPartsVisitor.class);
  private List<Entity> attachments = ListSequence.fromList(new ArrayList<Entity>());
  /**
   * The caller's set is changed here: every name chosen is added, so names stay unique across this
   * visitor and any other code that holds the same set.
   */
  private Set<String> usedNames;
  /**
   * Maps each chosen file name to its Content-ID with the angle brackets removed; it is filled
   * only for header values of the form <...>.
   */
  private Map<String, String> contentIds = MapSequence.fromMap(new HashMap<String, String>());

  public AttachmentCollectorPartsVisitor(Set<String> usedNames) {
    this.usedNames = usedNames;
  }

  /**
   * Text content adds nothing to the attachments; like every visit in this class, it returns true.
   */
  public boolean visitPlainText(String content) {
    return true;
  }

  public boolean visitHtmlText(String content) {
    return true;
  }

  public boolean visitAttachment(Part part) throws IOException, MessagingException {
    String disp = part.getDisposition();
    // A part with no disposition counts as an attachment; any other disposition is skipped, but
    // the visit still returns true.
    if (((disp == null) || disp.equalsIgnoreCase(Part.ATTACHMENT) || disp.equalsIgnoreCase(Part.INLINE))) {
      ListSequence.fromList(attachments).addElement(createAttachment(part));
    }
    return true;
  }

  public List<Entity> getAttachments() {
    return attachments;
  }

  public String getContentId(String fileName) {
    return MapSequence.fromMap(contentIds).get(fileName);
  }

  /**
   * Tries candidate names for index 0, 1, 2 and so on until one is not in usedNames. For example,
   * if "report.pdf" and "report1.pdf" are taken, index 2 gives "report2.pdf". The loop ends only
   * by returning or by an exception from the part.
   */
  private Entity createAttachment(Part part) throws MessagingException, IOException {
    String contentType = part.getContentType();
    int index = 0;
    while (true) {
      String fileName = createName(part, index);
      if (!(SetSequence.fromSet(usedNames).contains(fileName))) {
        SetSequence.fromSet(usedNames).addElement(fileName);
        if (log.isDebugEnabled()) {
          log.debug("Adding attachment [" + fileName + "]");
        }

        // Only the first Content-ID header is used.
        String[] contentIdHeaders = part.getHeader(CONTENT_ID_HEADER);
        if (contentIdHeaders != null && contentIdHeaders.length > 0) {
          String contentId = contentIdHeaders[0];
          if (contentId != null && contentId.length() > 0 && contentId.startsWith("<") && contentId.endsWith(">")) {
            // An end index of -1 drops the last character, so "<img1@host>" is stored as
            // "img1@host".
            MapSequence.fromMap(contentIds).put(fileName, StringUtils.substring(contentId, 1, -1));
          }
        }

        // Get attachment size.
        CountingOutputStream nullOutput = new CountingOutputStream(new NullOutputStream());
        // The size is measured by draining a separate stream into a discarding counter. The entity
        // constructor below then gets a fresh stream from a second getInputStream call.
        try (InputStream countedInput = part.getInputStream()) {
          IOUtils.copyLarge(countedInput, nullOutput);
        }

        Entity issueAttachment = IssueAttachmentImpl.constructor(part.getInputStream(), fileName, "", contentType);
        PrimitiveAssociationSemantics.set(issueAttachment, "size", Long.valueOf(nullOutput.getByteCount()), Long.class);
        return issueAttachment;
      }
      index++;
    }
    // not reached.
  }

  /**
   * Builds the candidate name for one index. Without a file name, text parts use "Original Email"
   * and other parts use "Attachment". An index above 0 is appended, and HTML gets ".html", so
   * index 1 of an HTML body gives "Original Email1.html". A given name is MIME-decoded, and the
   * index goes before the extension: "a.tar.gz" with index 2 gives "a.tar2.gz", and "notes" gives
   * "notes2".
   */
  private String createName(Part part, int index) throws MessagingException, UnsupportedEncodingException {
    String fileName = part.getFileName();
    if (((fileName == null) || fileName.length() == 0)) {
      String prefix = (part.isMimeType(FetchedMessage.MIME_TEXT) ? "Original Email" : "Attachment");
      if (index > 0) {
        fileName = prefix + index;
      } else {
        fileName = prefix;
      }
      if (part.isMimeType(FetchedMessage.TEXT_HTML)) {
        fileName += ".html";
      }
    } else {
      fileName = MimeUtility.decodeText(part.getFileName());
      if (index > 0) {
        String baseName = FilenameUtils.getBaseName(fileName);
        String ext = FilenameUtils.getExtension(fileName);
        fileName = baseName + index + (ext.length() > 0 ? "." + ext : "");
      }
    }
    return fileName;
  }
}
