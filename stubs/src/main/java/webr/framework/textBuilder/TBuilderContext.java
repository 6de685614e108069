// Stands in for the host's page builder: appends HTML to a buffer.
package webr.framework.textBuilder;

public class TBuilderContext {
  private final StringBuilder buffer = new StringBuilder();

  public void append(String text) {
    buffer.append(text);
  }

  @Override
  public String toString() {
    return buffer.toString();
  }
}
