// Working replacement for the maker's library: a magazine tuple (table "magazine") with its ISSNs.
package jp.ac.tokushima_u.edb.tuple;

import java.util.LinkedHashSet;
import java.util.Set;

import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbTuple;

public class EdbMagazine extends EdbTuple {
  public EdbMagazine() { super("magazine"); }

  /** All ISSNs (column "@.issn"), in column order. */
  public Set<String> getISSNSet() {
    Set<String> s = new LinkedHashSet<>();
    for (EdbDatum d : iterable("@.issn")) if (d.getUsableEnglish() != null) s.add(d.getUsableEnglish());
    return s;
  }
}
