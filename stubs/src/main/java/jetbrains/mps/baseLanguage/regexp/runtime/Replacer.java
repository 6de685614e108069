// Stands in for the host's regexp replacement callback.
package jetbrains.mps.baseLanguage.regexp.runtime;

import java.util.regex.Matcher;

public interface Replacer {
  String replace(Matcher matcher);
}
