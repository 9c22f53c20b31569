// Working replacement for the maker's library: current time and epoch/ISO-8601 date-time conversion.
package jp.ac.tokushima_u.db.common;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ChronoUtility {
  public static long nowAsEpochMillisecond() { return System.currentTimeMillis(); }

  /** The instant in the system time zone. */
  public static ZonedDateTime epochMillisecondToDateTime(long ms) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
  }

  /** E.g. "2024-05-01T09:30:00+09:00". */
  public static String dateTimeToISO8601(ZonedDateTime dt) {
    return dt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }
}
