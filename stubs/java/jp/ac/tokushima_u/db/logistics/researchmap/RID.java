// Working replacement for the maker's library: the researchmap researcher id space (utlf://researchmap/RID/ID).
package jp.ac.tokushima_u.db.logistics.researchmap;

import jp.ac.tokushima_u.db.logistics.Logistics;

public class RID {
  public static Logistics.IdHandler<RID> idHandler = new Logistics.IdHandler<>("researchmap", "RID", "[A-Za-z0-9_.-]+");
}
