/*
 * Given the plain-text body already separated from a message and the full HTML version, matchBody
 * walks both strings side by side to find the HTML prefix that covers that body. It then appends
 * closing tags for every element still open. findQuote continues from where matchBody stopped and
 * uses the same open-tag stack to cut out the HTML that follows as the quote. match is the only
 * entry point and must run the two steps in that order on one instance.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class HtmlMatcher {
  /**
   * Matched by case-insensitive suffix, so names such as "?xml" or "/br" are also ignored; these
   * tags never enter the stack.
   */
  private static String[] singleTags = {"br", "xml", "meta"};

  private String plainText;
  private String htmlText;

  /**
   * Stack of open tag names, filled by matchBody and consumed by findQuote, so both must run on
   * the same instance.
   */
  private List<String> tags = ListSequence.fromList(new ArrayList<String>());
  private int plainIndex = 0;
  private int htmlIndex = 0;
  private String body = null;
  private String quote = null;

  private HtmlMatcher(String plainText, String htmlText) {
    this.plainText = plainText;
    this.htmlText = htmlText;
  }

  /**
   * The tag name is the text after "<" up to the first space or ">"; "<div class=x>" gives "div"
   * and "</div>" gives "/div". htmlIndex ends just past the closing ">".
   */
  private void processNextTag(_FunctionTypes._void_P1_E0<? super String> onClosingTag) {
    int endTagPos = htmlIndex + 1;
    while (endTagPos < htmlText.length()) {
      if (htmlText.charAt(endTagPos) == ' ' || htmlText.charAt(endTagPos) == '>') {
        break;
      }
      endTagPos++;
    }
    String tag = htmlText.substring(htmlIndex + 1, endTagPos);
    if (isTagSingle(tag) || tag.startsWith("!")) {
      // do nothing
    } else {
      if (tag.startsWith("/")) {
        onClosingTag.invoke(tag);
      } else {
        ListSequence.fromList(tags).addElement(tag);
      }
    }
    while (endTagPos < htmlText.length() && htmlText.charAt(endTagPos) != '>') {
      endTagPos++;
    }
    htmlIndex = endTagPos + 1;
  }

  private void matchBody() {
    // Only letters and digits of the plain text are matched against the HTML; all other HTML
    // characters are skipped, and plain punctuation or whitespace advances only plainIndex.
    while (plainIndex < plainText.length() && htmlIndex < htmlText.length()) {
      if (Character.isLetterOrDigit(plainText.charAt(plainIndex))) {
        if (htmlText.charAt(htmlIndex) == '<') {
          processNextTag(new _FunctionTypes._void_P1_E0<String>() {
            public void invoke(String tag) {
              // Pops until the matching opener is found, then pops it too; a closing tag with no
              // matching opener empties the stack.
              while (ListSequence.fromList(tags).isNotEmpty() && !ListSequence.fromList(tags).last().equals(tag.substring(1, tag.length()))) {
                ListSequence.fromList(tags).removeLastElement();
              }
              if (ListSequence.fromList(tags).isNotEmpty()) {
                ListSequence.fromList(tags).removeLastElement();
              }
            }
          });
        } else if (htmlText.charAt(htmlIndex) == '&') {
          // An entity such as "&amp;" is skipped up to and past ";" without consuming a plain
          // character.
          while (htmlIndex < htmlText.length() && htmlText.charAt(htmlIndex) != ';') {
            htmlIndex++;
          }
          htmlIndex++;
        } else if (areEqual(plainText.charAt(plainIndex), htmlText.charAt(htmlIndex))) {
          plainIndex++;
          htmlIndex++;
        } else {
          htmlIndex++;
        }
      } else {
        // Bracketed plain text with no "[" at this HTML position, such as a rendered link target,
        // is skipped through its "]".
        if (plainText.charAt(plainIndex) == '[' && htmlText.charAt(htmlIndex) != '[') {
          while (plainIndex < plainText.length() && plainText.charAt(plainIndex) != ']') {
            plainIndex++;
          }
        }
        plainIndex++;
      }
    }
    //closing tags
    while (htmlIndex < htmlText.length() && htmlText.charAt(htmlIndex) != '<') {
      htmlIndex++;
    }
    body = htmlText.substring(0, Math.min(htmlIndex, htmlText.length()));
    // Innermost first: with the stack [html, body, div], "</div></body></html>" is appended.
    for (String tag : ListSequence.fromList(tags).reversedList()) {
      body += "</" + tag + ">";
    }
  }

  private void findQuote() {
    // Skips ahead to the start of an opening tag, passing over closing tags left after the body.
    while ((htmlIndex + 1) < htmlText.length() && (htmlText.charAt(htmlIndex) != '<' || htmlText.charAt(htmlIndex + 1) == '/')) {
      htmlIndex++;
    }
    int quoteStart = htmlIndex;
    int end = htmlIndex;
    while (htmlIndex < htmlText.length()) {
      if (htmlText.charAt(htmlIndex) == '<') {
        // A mutable wrapper, because the anonymous callback cannot assign a local variable.
        final Wrappers._boolean toRemove = new Wrappers._boolean(false);
        processNextTag(new _FunctionTypes._void_P1_E0<String>() {
          public void invoke(String tag) {
            if (ListSequence.fromList(tags).isNotEmpty() && ListSequence.fromList(tags).last().equals(tag.substring(1, tag.length()))) {
              ListSequence.fromList(tags).removeLastElement();
              toRemove.value = true;
            }
          }
        });
        // The quote ends just after the last closing tag that matched the top of the stack.
        if (toRemove.value) {
          end = htmlIndex;
        }
      } else {
        htmlIndex++;
      }
    }
    // If no such closing tag follows, quote stays null and match returns null as its second
    // element.
    if (end > quoteStart) {
      quote = htmlText.substring(quoteStart, Math.min(end, htmlText.length()));
    }
  }

  private static boolean isTagSingle(String tag) {
    for (String singleTag : HtmlMatcher.singleTags) {
      if (tag.toLowerCase().endsWith(singleTag)) {
        return true;
      }
    }
    return false;
  }

  public static Tuples._2<String, String> match(String plainText, String htmlText) {
    HtmlMatcher hm = new HtmlMatcher(plainText, htmlText);
    hm.matchBody();
    hm.findQuote();
    return MultiTuple.from(hm.body, hm.quote);
  }

  private static boolean areEqual(Object o1, Object o2) {
    // The chars are boxed, so equals compares character values.
    return o1 != null ? o1.equals(o2) : o2 == null;
  }
}
