// Working replacement for the maker's library: the ORCID id spaces (iD, API items of an iD) and its configuration record.
package jp.ac.tokushima_u.db.logistics;

import java.io.PrintWriter;
import java.util.function.BiFunction;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class ORCID {
  public static final String ID_FORM = "[0-9]{4}-[0-9]{4}-[0-9]{4}-[0-9]{3}[0-9X]";
  /** The configuration record (a dict holding "Token-Public"). */
  public final UTLFId ID_Configuration = new UTLFId("ORCID", "Configuration");

  /** The ISO 7064 11,2 check character of an iD "NNNN-NNNN-NNNN-NNNC". */
  public static boolean checkDigitOK(String id) {
    String d = id.replace("-", "");
    int total = 0;
    for (int i = 0; i < 15; i++) total = (total + (d.charAt(i) - '0')) * 2;
    int r = (12 - total % 11) % 11;
    return d.charAt(15) == (r == 10 ? 'X' : (char) ('0' + r));
  }

  /** The records of one ORCID API item (utlf://ORCID/NAME/iD); the parser turns a record into T. */
  public static class ItemIdHandler<T extends Logistics.UTLFHandler> extends Logistics.IdHandler<T> {
    private final BiFunction<UTLF, PrintWriter, T> parser;
    public ItemIdHandler(String name, String apiPath, String visibility, BiFunction<UTLF, PrintWriter, T> parser) {
      super("ORCID", name, ID_FORM);
      this.parser = parser;
    }
    @Override protected String normalize(String s) { return s.trim().toUpperCase(); }
    @Override protected boolean checkLocalId(String s) { return checkDigitOK(s); }
    @Override protected Logistics.UTLFHandler createUTLFHandler(UTLF u, PrintWriter log) { return parser.apply(u, log); }
  }
}
