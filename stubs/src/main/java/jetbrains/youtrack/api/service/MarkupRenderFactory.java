// Stands in for the host's markup tools: strips wiki or Markdown markup and HTML tags from a text.
package jetbrains.youtrack.api.service;

public class MarkupRenderFactory {
  public Builder createBuilder() {
    return new Builder();
  }

  public static class Builder {
    private boolean markdown;

    public Builder markdown(boolean markdown) {
      this.markdown = markdown;
      return this;
    }

    public String removeMarkup(String text) {
      String plain = markdown
          ? text.replaceAll("(?m)^\\s*(#+|>+|[-*+]\\s)\\s*", "").replaceAll("[*_`~]+", "")
          : text.replaceAll("\\{(html|cut)[^}]*\\}", "").replaceAll("==+|!([^!\\s]+)!", "$1");
      return plain.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
  }
}
