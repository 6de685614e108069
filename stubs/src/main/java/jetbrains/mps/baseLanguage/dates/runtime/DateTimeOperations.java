// Stands in for the host's date helpers over joda-time.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeOperations {
  /** A null value equals only null and is neither before nor after anything. */
  public static boolean compare(Long a, CompareType op, Long b, DateTimeFieldType precision) {
    if (a == null || b == null) {
      return op != CompareType.LT && a == b;
    }
    switch (op) {
      case EQ:
        return a.longValue() == b.longValue();
      case LT:
        return a < b;
      default:
        return a <= b;
    }
  }

  public static Long convert(Date date) {
    return date == null ? null : date.getTime();
  }

  public static DateTime convert(Long millis, DateTimeZone zone) {
    return millis == null ? null : new DateTime(millis.longValue(), zone);
  }

  public static String print(DateTime dateTime, DateTimeFormatter formatter, Locale locale) {
    return dateTime == null ? null : formatter.withLocale(locale).print(dateTime);
  }
}
