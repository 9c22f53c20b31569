// Working replacement for the maker's library: a UTLF date content object (ISO-8601 date or date-time).
package jp.ac.tokushima_u.db.utlf.content;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UDate extends UObject implements Comparable<UDate> {
  private final String text;
  /** "YYYY", "YYYY-MM", "YYYY-MM-DD" or an ISO-8601 date-time; anything else is an IllegalArgumentException. */
  public UDate(String iso) {
    String s = iso == null ? "" : iso.trim();
    if (!s.matches("\\d{4}(-\\d{2}(-\\d{2}(T.*)?)?)?")) throw new IllegalArgumentException("Not an ISO-8601 date: " + iso);
    try {
      if (s.length() >= 10) LocalDate.parse(s.substring(0, 10));
      else if (s.length() == 7) LocalDate.parse(s + "-01");
    } catch (DateTimeParseException ex) { throw new IllegalArgumentException("Not an ISO-8601 date: " + iso); }
    text = s;
  }
  public String getText() { return text; }
  @Override public int compareTo(UDate o) { return text.compareTo(o.text); }
  @Override public Element toElement(Document doc) { Element e = element(doc, "date"); e.setTextContent(text); return e; }
  @Override public UObject copy() { return this; }
  @Override public String toString() { return text; }
}
