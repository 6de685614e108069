// Stands in for the host's localizer: English texts from the message bundles it is given, with
// {0}, {1}, ... replaced by the arguments.
package jetbrains.mps.internationalization.runtime;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import webr.framework.textBuilder.TBuilderContext;

public class Localizer {
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");
  private final List<String> bundles;

  public Localizer(List<String> bundles) {
    this.bundles = bundles;
  }

  /** The text for the key, or the key itself when no bundle has it. */
  private String text(String key) {
    for (String name : bundles) {
      ResourceBundle bundle = ResourceBundle.getBundle(name, Locale.ENGLISH);
      if (bundle.containsKey(key)) {
        return bundle.getString(key);
      }
    }
    return key;
  }

  public String localizedMsg(String key, Object... args) {
    Matcher matcher = PLACEHOLDER.matcher(text(key));
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      int index = Integer.parseInt(matcher.group(1));
      matcher.appendReplacement(result, Matcher.quoteReplacement(index < args.length ? String.valueOf(args[index]) : matcher.group()));
    }
    return matcher.appendTail(result).toString();
  }

  public String localizedMsg(String key, TBuilderContext builderContext, Object... args) {
    return localizedMsg(key, args);
  }

  /** Writes the text into the page; an argument that is a closure renders itself in its place. */
  @SuppressWarnings("unchecked")
  public void localizedMsgForTemplateContent(String key, TBuilderContext builderContext, Object... args) {
    String text = text(key);
    Matcher matcher = PLACEHOLDER.matcher(text);
    int start = 0;
    while (matcher.find()) {
      builderContext.append(text.substring(start, matcher.start()));
      Object arg = args[Integer.parseInt(matcher.group(1))];
      if (arg instanceof _FunctionTypes._void_P1_E0) {
        ((_FunctionTypes._void_P1_E0<TBuilderContext>) arg).invoke(builderContext);
      } else {
        builderContext.append(String.valueOf(arg));
      }
      start = matcher.end();
    }
    builderContext.append(text.substring(start));
  }

  public Locale getLocale() {
    return Locale.ENGLISH;
  }
}
