// Working replacement for the maker's library: the KAKEN id spaces (grant awards of an e-Rad researcher number) and its configuration record.
package jp.ac.tokushima_u.db.logistics;

import jp.ac.tokushima_u.db.logistics.kaken.GrantAward;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class KAKEN {
  /** The configuration record (a dict holding "AppId"). */
  public final UTLFId ID_Configuration = new UTLFId("KAKEN", "Configuration");
  /** The KAKEN grant-award search result (XML) for one e-Rad researcher number. */
  public static Logistics.IdHandler<GrantAward> idHandler_API_GrantAwards_XML = new Logistics.IdHandler<>("KAKEN", "API_GrantAwards_XML", ERAD.RID_FORM);
}
