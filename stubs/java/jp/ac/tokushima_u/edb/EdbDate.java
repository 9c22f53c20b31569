// Working replacement for the maker's library: a publication date of year, month and day (0 = unknown).
package jp.ac.tokushima_u.edb;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.utlf.content.UDate;

public class EdbDate implements Comparable<EdbDate> {
  private static final Pattern ISO = Pattern.compile("\\s*(\\d{4})(?:[-/.](\\d{1,2})(?:[-/.](\\d{1,2}))?)?.*");
  final int year, month, day;

  public EdbDate(int year, int month, int day) {
    this.year = Math.max(year, 0); this.month = Math.max(month, 0); this.day = Math.max(day, 0);
  }

  /** From a packed yyyymmdd number (mm or dd may be 00). */
  public EdbDate(int yyyymmdd) { this(yyyymmdd / 10000, yyyymmdd / 100 % 100, yyyymmdd % 100); }

  public EdbDate(UDate d) { this(parseInt(d == null ? null : d.getText())); }

  /** From text "yyyy", "yyyy-mm" or "yyyy-mm-dd" (also '/' or '.'); null if it is no date. */
  public static EdbDate parse(String s) {
    int v = parseInt(s);
    return v > 0 ? new EdbDate(v) : null;
  }

  private static int parseInt(String s) {
    if (s == null) return 0;
    Matcher m = ISO.matcher(s);
    if (!m.matches()) return 0;
    int mo = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0, d = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
    if (mo > 12 || d > (mo > 0 ? YearMonth.of(Integer.parseInt(m.group(1)), mo).lengthOfMonth() : 31)) return 0;
    return Integer.parseInt(m.group(1)) * 10000 + mo * 100 + d;
  }

  public boolean isUsable() { return year > 0; }
  public int year() { return year; }
  public int month() { return month; }
  public int intValue() { return year * 10000 + month * 100 + day; }

  public String toISO8601() {
    if (year <= 0) return "";
    return String.format("%04d", year) + (month > 0 ? String.format("-%02d", month) + (day > 0 ? String.format("-%02d", day) : "") : "");
  }

  public static String toISO8601(EdbDate d) { return d == null ? "" : d.toISO8601(); }

  public UDate toUDate() { return new UDate(toISO8601()); }

  public LocalDateTime toLocalDateTime() { return LocalDateTime.of(year, Math.max(month, 1), Math.max(day, 1), 0, 0); }

  @Override public int compareTo(EdbDate o) { return Integer.compare(intValue(), o.intValue()); }
  @Override public boolean equals(Object o) { return o instanceof EdbDate && ((EdbDate) o).intValue() == intValue(); }
  @Override public int hashCode() { return intValue(); }
  @Override public String toString() { return toISO8601(); }
}
