// Working replacement for the maker's library: a tuple column (the data of one column in a tuple).
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EdbTC implements Iterable<EdbDatum> {
  final EdbTuple owner;
  final String xn;
  final List<EdbDatum> data = new ArrayList<>();

  /** A column of owner; colDef is the full column name from owner.getTable().seek(xn). */
  public EdbTC(EdbTuple owner, String colDef) {
    if (colDef == null) throw new IllegalArgumentException("no such column in table " + (owner == null ? null : owner.table));
    this.owner = owner; this.xn = colDef;
  }

  public void removeAll() { data.clear(); }
  public void add(EdbDatum d) { d.parent = this; data.add(d); }
  @Override public Iterator<EdbDatum> iterator() { return data.iterator(); }

  public static EdbDatum getFirstDatum(EdbTC tc) { return tc == null || tc.data.isEmpty() ? null : tc.data.get(0); }

  /** The first valid EID referenced in the column; EdbEID.NULL if none (never null). */
  public static EdbEID getFirstValidEID(EdbTC tc) {
    if (tc != null) for (EdbDatum d : tc.data) if (d.eidIsValid()) return d.eid;
    return EdbEID.NULL;
  }
}
