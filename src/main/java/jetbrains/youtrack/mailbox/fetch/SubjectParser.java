/*
 * Reads email subjects. getSubjectIssueId finds the first issue id of the form
 * "<project>-<digits>" with a small state machine over the characters after each match of the
 * project name. stripSubject removes reply and forward prefixes and can also remove bracketed
 * text. stripBrackets and the recursive stripBracketsPart share one index array.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.baseLanguage.regexp.runtime.RegexpOperations;
import jetbrains.mps.baseLanguage.regexp.runtime.Replacer;

import org.apache.commons.lang.StringUtils;

public class SubjectParser {
  /**
   * States of the id scanner: it expects a dash, then at least one digit, then further digits
   * until a boundary; FINISH rejects this match.
   */
  private final static int PARSE_DASH = 0;
  private final static int PARSE_NUMBER_HEAD = 1;
  private final static int PARSE_NUMBER_TAIL = 2;
  private final static int FINISH = 3;

  /**
   * Matches "Re:", "Fwd:" or "Fw:" in any case, with an optional count such as "Re[2]:", at a word
   * boundary.
   */
  private static Pattern REPLY_PREFIX_PATTERN = Pattern.compile("\\b(?:Re|Fwd|Fw)(?:\\[\\d+\\])?:", Pattern.CASE_INSENSITIVE);

  public static String getSubjectIssueId(String projectShortName, String subject) {
    if (subject != null && subject.length() > 0 && projectShortName != null && projectShortName.length() > 0) {
      int idx = 0;
      // The search ignores case, but the returned id is cut from the original subject with its own
      // case.
      while((idx = subject.toLowerCase().indexOf(projectShortName.toLowerCase(), idx)) >= 0) {
        // A match preceded by a letter or digit is skipped, so "XJT-5" yields nothing for project
        // "JT".
        if (idx > 0  && Character.isLetterOrDigit(subject.charAt(idx - 1))) {
          // the subject contains the projectShortName, but it is not at separate word
          // continue searching after this occurrence
          idx += projectShortName.length();
          continue;
        }
        int state = PARSE_DASH;
        int maybeIssueEndIdx = idx + projectShortName.length();
        while (state < FINISH) {
          int ch;
          if (maybeIssueEndIdx < subject.length()) {
            ch = subject.charAt(maybeIssueEndIdx);
          } else {
            // -1 marks the end of the subject; Character.isLetterOrDigit(-1) is false, so digits
            // that reach the end still form an id.
            ch = -1;
          }

          switch (state) {
            case PARSE_DASH:
              if (ch != '-') {
                state = FINISH;
              }
              else {
                state = PARSE_NUMBER_HEAD;
                maybeIssueEndIdx++;
              }
              break;
            case PARSE_NUMBER_HEAD:
              if (ch >= '0' && ch <= '9') {
                state = PARSE_NUMBER_TAIL;
                maybeIssueEndIdx++;
              }
              else {
                state = FINISH;
              }
              break;
            case PARSE_NUMBER_TAIL:
              if (ch >= '0' && ch <= '9') {
                maybeIssueEndIdx++;
              }
              else if (Character.isLetterOrDigit(ch)) {
                state = FINISH;
              }
              else {
                // For project "JT" and subject "Re: jt-123 crash" this returns "jt-123", while
                // "JT-12a" is rejected because a letter follows the digits.
                return StringUtils.substring(subject, idx, maybeIssueEndIdx);
              }
              break;
          }
        }
        // Resumes after the rejected match; the index has moved at least the length of the project
        // name.
        idx = maybeIssueEndIdx;
      }
    }
    return null;
  }

  public static String stripSubject(String subject, boolean discardBranketsContent) {

    if (subject != null && subject.length() > 0) {
      // Prefixes are removed anywhere in the subject: "Re: Fwd: Re[3]: Crash" leaves "   Crash",
      // which is trimmed to "Crash".
      subject = RegexpOperations.replace(subject, REPLY_PREFIX_PATTERN, new Replacer() {
        @Override
        public String replace(Matcher matcher) {
          return "";
        }
      });
      if (discardBranketsContent) {
        subject = stripBrackets(subject);
      }
      subject = subject == null ? null : subject.trim();
    } else {
      subject = "";
    }
    return subject;

  }

  /**
   * Removes balanced bracket groups, nested ones included, and keeps text outside them. "[JT-1]
   * Crash [x[y]z] end" gives " Crash  end", while an unclosed "a [b" stays "a [b".
   */
  private static String stripBrackets(String strInput) {
    int i[] = new int[1];
    StringBuilder res = new StringBuilder();
    do {
      int iOpenBrIdx = strInput.indexOf('[', i[0]);
      if (iOpenBrIdx != -1) {
        if (i[0] < iOpenBrIdx) {
          res.append(StringUtils.substring(strInput, i[0], iOpenBrIdx));
        }
        i[0] = iOpenBrIdx + 1;
        // The one-element array lets the recursive call move the shared index; afterwards it
        // points at the matching "]" or at the end.
        StringBuilder sBrack = stripBracketsPart(strInput, i);
        // Reaching the end means the "[" was never closed, so the "[" and the text collected after
        // it are put back.
        if (i[0] < strInput.length()) {
          i[0]++;
        } else {
          res.append('[').append(sBrack);
        }

      } else {
        res.append(StringUtils.substring(strInput, i[0]));
        i[0] = strInput.length();
      }
    } while (i[0] < strInput.length());

    return res.toString();
  }

  /**
   * Collects the inside of one bracket group, recursing into nested groups. Text is added only
   * when no "]" follows, which is the case the caller restores, so the content of closed groups is
   * dropped.
   */
  private static StringBuilder stripBracketsPart(String strInput, int[] i) {
    StringBuilder sResult = new StringBuilder();
    int iClosBrIdx = -1;
    do {
      int iOpenBrIdx = strInput.indexOf('[', i[0]);
      iClosBrIdx = strInput.indexOf(']', i[0]);
      if (iOpenBrIdx != -1 && iClosBrIdx != -1 && iOpenBrIdx < iClosBrIdx) {
        if (i[0] < iOpenBrIdx) {
          sResult.append(StringUtils.substring(strInput, i[0], iOpenBrIdx));
        }
        i[0] = iOpenBrIdx + 1;
        StringBuilder sBrack = stripBracketsPart(strInput, i);
        if (i[0] < strInput.length()) {
          i[0]++;
        } else {
          sResult.append('[').append(sBrack.toString());
        }
      } else if (iClosBrIdx != -1) {   // here goes the branch with close bracket only
        // Stops at this "]" so the caller can step past it.
        i[0] = iClosBrIdx;
        break;
      } else {
        sResult.append(StringUtils.substring(strInput, i[0]));
        i[0] = strInput.length();
      }
    } while (i[0] < strInput.length() && i[0] != iClosBrIdx);

    return sResult;
  }

}
