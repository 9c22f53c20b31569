// Working replacement for the maker's library: the e-Rad researcher number space.
package jp.ac.tokushima_u.db.logistics.erad;

import jp.ac.tokushima_u.db.logistics.ERAD;

public class RID {
  public static ERAD.RIDHandler idHandler = new ERAD.RIDHandler();
}
