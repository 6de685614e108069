// Stands in for the host's HTML escaping.
package webr.framework.function;

public class HtmlStringUtil {
  public static String html(String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
}
