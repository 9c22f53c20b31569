// Working replacement for the maker's library: text tests, parsing, normalizing and formatting helpers.
package jp.ac.tokushima_u.db.common;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.regex.Pattern;

public class TextUtility {
  static final Pattern ISSN = Pattern.compile("[0-9]{4}-[0-9]{3}[0-9X]");
  static final Pattern DOI = Pattern.compile("10\\.[0-9]{4,9}(\\.[0-9]+)*/\\S+");

  /** Non-null and holding some non-blank character. */
  public static boolean textIsValid(CharSequence s) {
    if (s == null) return false;
    for (int i = 0; i < s.length(); i++) if (!Character.isWhitespace(s.charAt(i)) && !Character.isSpaceChar(s.charAt(i))) return true;
    return false;
  }

  /** Parses a decimal int (surrounding blanks and a leading '+' allowed); blank or malformed text gives 0. */
  public static int textToInteger(String s) {
    if (!textIsValid(s)) return 0;
    try { return Integer.parseInt(s.strip()); } catch (NumberFormatException ex) { return 0; }
  }

  /** Parses a decimal long; blank or malformed text gives 0. */
  public static long textToLong(String s) {
    if (!textIsValid(s)) return 0;
    try { return Long.parseLong(s.strip()); } catch (NumberFormatException ex) { return 0; }
  }

  /** Line breaks and runs of blanks become one space; the ends are trimmed. Null stays null. */
  public static String textToOneLine(CharSequence s) {
    if (s == null) return null;
    return s.toString().replaceAll("[\\s\\u3000\\u00a0]+", " ").strip();
  }

  /** Removes every blank (ASCII and ideographic spaces, line breaks). Null stays null. */
  public static String textToOneWord(String s) {
    if (s == null) return null;
    return s.replaceAll("[\\s\\u3000\\u00a0]+", "");
  }

  public static boolean textIsDigit(char c) { return c >= '0' && c <= '9'; }

  /** True when the text is non-empty and made of ASCII digits only. */
  public static boolean textIsDigit(CharSequence s) {
    if (s == null || s.length() == 0) return false;
    for (int i = 0; i < s.length(); i++) if (!textIsDigit(s.charAt(i))) return false;
    return true;
  }

  /** True for the form NNNN-NNNC (C a digit or X) with a right check digit. */
  public static boolean textIsISSN(String s) {
    if (s == null || !ISSN.matcher(s).matches()) return false;
    String d = s.substring(0, 4) + s.substring(5);
    int sum = 0;
    for (int i = 0; i < 7; i++) sum += (d.charAt(i) - '0') * (8 - i);
    int c = (11 - sum % 11) % 11;
    return d.charAt(7) == (c == 10 ? 'X' : (char)('0' + c));
  }

  /** Brings an ISSN written as "12345678", "1234 5678", full-width or lower-case x to the form "1234-5678". Other text is returned as it came (trimmed). */
  public static String textBeISSN(String s) {
    if (s == null) return null;
    String t = Normalizer.normalize(s, Normalizer.Form.NFKC).replaceAll("[\\s\\-\u2010-\u2015\u2212]", "").toUpperCase();
    if (t.matches("[0-9]{7}[0-9X]")) return t.substring(0, 4) + "-" + t.substring(4);
    return s.strip();
  }

  /** True for "10.<registrant>/<suffix>" with a non-empty suffix without blanks. */
  public static boolean textIsDOI(String s) {
    return s != null && DOI.matcher(s.strip()).matches();
  }

  /** URL-encodes the text as UTF-8 form data (a space becomes '+'). */
  public static String textURLEncode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** The number with 3 significant digits ("%.3g"); width is the minimal field width. */
  public static String textFromReal3g(int width, double v) {
    return String.format("%" + width + ".3g", v);
  }

  /** The number with thousands separators, e.g. 1234567 gives "1,234,567". */
  public static String textFromLong3g(long v) {
    return String.format("%,d", v);
  }

  /** NFKC-normalizes and trims the text; unless multiLine, line breaks and blank runs become one space. Null stays null. */
  public static String textConversion(String s, boolean multiLine) {
    if (s == null) return null;
    String t = Normalizer.normalize(s, Normalizer.Form.NFKC);
    return multiLine ? t.strip() : textToOneLine(t);
  }

  /** Compares two kana readings ignoring blanks, width and the katakana/hiragana difference; 0 when equivalent. */
  public static int textPronounceCompare(String a, String b) {
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    return pronounceKey(a).compareTo(pronounceKey(b));
  }

  static String pronounceKey(String s) {
    String t = textToOneWord(Normalizer.normalize(s, Normalizer.Form.NFKC));
    StringBuilder sb = new StringBuilder(t.length());
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      sb.append(c >= '\u30a1' && c <= '\u30f6' ? (char)(c - 0x60) : c);
    }
    return sb.toString();
  }
}
