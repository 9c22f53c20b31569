// Working replacement for the maker's library: the ISSN id space (utlf://issn/issn/NNNN-NNNC).
package jp.ac.tokushima_u.db.logistics.issn;

import jp.ac.tokushima_u.db.logistics.Logistics;

public class ID {
  public static final Logistics.IdHandler<ID> idHandler = new Logistics.IdHandler<ID>("issn", "issn", "[0-9]{4}-[0-9]{3}[0-9X]") {
    @Override protected String normalize(String localId) { return normalizeISSN(localId); }
    @Override protected boolean checkLocalId(String s) {
      int sum = 0;
      for (int i = 0, w = 8; i < 8; i++) if (i != 4) sum += (s.charAt(i) - '0') * w--;
      int c = (11 - sum % 11) % 11;
      return s.charAt(8) == (c == 10 ? 'X' : (char) ('0' + c));
    }
  };

  /** Upper case, blanks removed, the hyphen put after the fourth digit ("12345678" gives "1234-5678"). */
  public static String normalizeISSN(String s) {
    String t = s.trim().toUpperCase().replaceAll("[\\s-]", "");
    return t.length() == 8 ? t.substring(0, 4) + "-" + t.substring(4) : s.trim().toUpperCase();
  }
}
