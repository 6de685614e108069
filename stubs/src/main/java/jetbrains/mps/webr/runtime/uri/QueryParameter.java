// Stands in for the host's URL query parameter.
package jetbrains.mps.webr.runtime.uri;

public class QueryParameter {
  public final String name;
  public final String value;

  public QueryParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
