// Stands in for the host's named date formats.
package jetbrains.youtrack.core.dates;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Non-"optimal" names are used as patterns.
 */
public class DateFormats {
  public static final DateFormats INSTANCE = new DateFormats();

  public DateTimeFormatter getFormatter(String name) {
    return "optimal".equals(name) ? DateTimeFormat.forPattern("d MMM yyyy HH:mm") : DateTimeFormat.forPattern(name);
  }
}
