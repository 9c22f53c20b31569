// Working replacement for the maker's library: an EDB entity id (a positive number; 0 is NULL).
package jp.ac.tokushima_u.edb;

import jp.ac.tokushima_u.db.logistics.edb.EID;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class EdbEID implements Comparable<EdbEID> {
  public static final EdbEID NULL = new EdbEID(0);
  final int value;

  public EdbEID(int eid) { value = eid > 0 ? eid : 0; }

  public boolean isValid() { return value > 0; }

  /** The UTLF id of this EID in EID.idHandler's namespace; null when invalid. */
  public UTLFId createLogisticsId() {
    if (!isValid()) return null;
    try {
      return EID.idHandler.createId(toString());
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override public boolean equals(Object o) { return o instanceof EdbEID && ((EdbEID) o).value == value; }
  @Override public int hashCode() { return value; }
  @Override public String toString() { return Integer.toString(value); }
  @Override public int compareTo(EdbEID o) { return Integer.compare(value, o.value); }
}
