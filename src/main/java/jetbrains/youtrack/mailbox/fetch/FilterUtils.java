/*
 * Splits a plain-text email into a pair of strings: the new message body and the quoted reply text
 * in it. First, filter finds where the text ends, before a dash-only signature line. It then
 * checks for a reply header on the first line that is followed by ">" quotes, which puts the quote
 * before the body. It also scans for a reply header or a From/Subject block, which starts a quote
 * that runs to the end. The private helpers are predicates and index walkers over one shared line
 * array.
 */
package jetbrains.youtrack.mailbox.fetch;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public final class FilterUtils {

  public static Tuples._2<String, String> filter(String inputText, String localAddress) {

    // Input such as "\n" splits to an empty array because split drops trailing empty strings, so
    // it also returns ("", "").
    final String[] lines = inputText == null ? new String[0] : inputText.split("\\r?\\n");
    if (inputText == null || inputText.length() == 0 || lines.length == 0) {
      return MultiTuple.from("", "");
    }

    int bodyEnd = lines.length;
    int bodyStart = 0;
    int quoteStart = -1;
    int quoteEnd = -1;
    int endOfText = -1;

    // the first dash-only line probably starts a signature
    for (int i = lines.length - 1; i >= 0; i--) {
      final String line = lines[i].trim();
      if (line.matches("\\-+")) {
        endOfText = i;
      }
    }
    if (endOfText < 0) {
      endOfText = lines.length;
    }

    // Quote-first layout: the quote is lines [0, bodyStart) and the body starts at the first line
    // that is not quoted and not blank.
    if (isThunderbirdStyleReply(lines, endOfText, localAddress)) {
      quoteStart = 0;
      bodyStart = skipThunderbirdQuote(lines, endOfText);
      quoteEnd = bodyStart;
    }

    // The first header found at or after bodyStart ends the body; the quote runs from that header
    // to the last non-blank line.
    for (int i = bodyStart; i < lines.length; i++) {
      if (isGmailStyleReply(lines, i, endOfText, localAddress)) {
        quoteStart = i;
        quoteEnd = skipEmptyLines(lines, lines.length);
        bodyEnd = quoteStart;
        break;
      }
    }

    bodyEnd = skipEmptyLines(lines, bodyEnd);

    Tuples._2<String, String> result = MultiTuple.from("", "");

    // When nothing was cut, the input is returned as it was, with its own line endings. Otherwise
    // lines are rejoined with "\n", so "Hi\r\n \n" splits to ["Hi", " "], bodyEnd drops to 1, and
    // the body becomes "Hi\n".
    if (bodyStart <= 0 && bodyEnd >= lines.length) {
      result._0(inputText);
    } else {
      StringBuilder bodyBuilder = new StringBuilder();
      appendRange(bodyBuilder, lines, bodyStart, bodyEnd);
      result._0(bodyBuilder.toString());
      // Without any reply header the quote stays "", even when trailing blank lines made the body
      // get rebuilt.
      if (quoteStart != -1) {
        StringBuilder quoteBuilder = new StringBuilder();
        appendRange(quoteBuilder, lines, quoteStart, quoteEnd);
        result._1(quoteBuilder.toString());
      }
    }
    return result;
  }

  /**
   * The bound check lets callers probe indexes past the end, which return false instead of
   * throwing.
   */
  private static boolean mildCheckLine(String[] lines, int idx, String string) {
    return idx < lines.length && lines[idx].contains(string);
  }

  /**
   * A line holding "<" is joined to the next line with no separator, so an address split across
   * two lines still matches. The ends-with-":" test looks only at the original line.
   */
  private static boolean isReplyLine(String[] lines, int replyLineInd, String localAddress) {
    String line1 = lines[replyLineInd];
    if (replyLineInd + 1 < lines.length) {
      if (line1.contains("<")) {
        line1 += lines[replyLineInd + 1];
      }
    }
    return line1.contains("<" + localAddress + ">") || lines[replyLineInd].endsWith(":");
  }

  private static boolean isFromSubjectReply(String[] lines, int replyLineInd, String fromText, String subjectText) {
    boolean bFrom = mildCheckLine(lines, replyLineInd, fromText);

    boolean bSubject = false;
    // Looks for the subject keyword in the nine lines after the header line.
    for (int i = 1; i < 10; i++)
      bSubject = bSubject || mildCheckLine(lines, replyLineInd + i, subjectText);
    return bFrom && bSubject;
  }

  /**
   * True when every non-blank line in the range starts, untrimmed, with ">", a tab or four spaces;
   * an empty range gives true.
   */
  private static boolean isTheRestStrictQuotes(String[] lines, int replyLineInd, int endOfText) {
    boolean result = true;
    for (int i = replyLineInd + 1; i < endOfText; i++) {
      String line = lines[i];
      if (line.trim().length() > 0 && !line.startsWith(">") && !line.startsWith("\t") && !line.startsWith("    ")) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Only the first non-blank line decides, after trimming; if every line is blank the result is
   * false.
   */
  private static boolean isTheRestMildQuotes(String[] lines, int replyLineInd, int endOfText) {
    boolean result = false;
    for (int i = replyLineInd + 1; i < endOfText; i++) {
      String line = lines[i].trim();
      if (line.length() > 0) {
        if (line.startsWith(">")) {
          result = true;
        }
        break;
      }
    }
    return result;
  }

  private static int skipThunderbirdQuote(String[] lines, int end) {
    int result = 1;
    for (; result < end; result++) {
      if (lines[result].startsWith(">") || lines[result].trim().length() == 0)
        continue;
      break;
    }
    return result;
  }

  private static boolean isGmailStyleReply(String[] lines, int replyLineInd, int endOfText, String localAddress) {

    // && binds tighter than ||, so the strict-quote test guards only the reply-line form. It
    // receives replyLineInd + 1 and itself starts one later, so checking begins two lines below
    // the header.
    return
        isReplyLine(lines, replyLineInd, localAddress) && isTheRestStrictQuotes(lines, replyLineInd + 1, endOfText) ||
            isFromSubjectReply(lines, replyLineInd, "From", "Subject") ||
            isFromSubjectReply(lines, replyLineInd, "Von", "Betreff") ||
            isFromSubjectReply(lines, replyLineInd, "От", "Тема");
  }

  private static boolean isThunderbirdStyleReply(String[] lines, int endOfText, String localAddress) {

    return isReplyLine(lines, 0, localAddress) && isTheRestMildQuotes(lines, 0, endOfText);
  }

  private static void appendRange(StringBuilder bodyBuilder, String[] lines, int start, int end) {
    for (int i = start; i < end; i++) {
      String line = lines[i];
      bodyBuilder.append(line).append("\n");
    }
  }


  /**
   * Returns the lowest index of the trailing run of blank or "=20" lines. For example, ["a", "",
   * "=20"] with 3 gives 1.
   */
  private static int skipEmptyLines(String[] lines, int previousNonEmptyIndex) {
    int result = previousNonEmptyIndex;
    for (int i = previousNonEmptyIndex - 1; i >= 0; i--) {
      String line = lines[i].trim();
      if (line.equals("") || line.equals("=20")) {
        result = i;
      } else {
        break;
      }
    }
    return result;
  }
}
