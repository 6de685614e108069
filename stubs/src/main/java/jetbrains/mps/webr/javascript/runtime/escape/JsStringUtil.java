// Stands in for the host's JavaScript escaping: text made safe inside a quoted string literal.
package jetbrains.mps.webr.javascript.runtime.escape;

public class JsStringUtil {
  public static String stringLiteral(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    for (char c : text.toCharArray()) {
      switch (c) {
        case '\\': result.append("\\\\"); break;
        case '"': result.append("\\\""); break;
        case '\'': result.append("\\'"); break;
        case '\n': result.append("\\n"); break;
        case '\r': result.append("\\r"); break;
        case '<': result.append("\\x3c"); break;
        default: result.append(c);
      }
    }
    return result.toString();
  }
}
