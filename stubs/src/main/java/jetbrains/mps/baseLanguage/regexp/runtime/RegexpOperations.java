// Stands in for the host's regexp helpers.
package jetbrains.mps.baseLanguage.regexp.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpOperations {
  public static String replace(String input, Pattern pattern, Replacer replacer) {
    Matcher matcher = pattern.matcher(input);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      matcher.appendReplacement(result, Matcher.quoteReplacement(replacer.replace(matcher)));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
