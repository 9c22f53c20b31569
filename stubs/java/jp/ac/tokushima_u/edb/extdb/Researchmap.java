// Working replacement for the maker's library: researchmap permalinks of researchers (from their repository records).
package jp.ac.tokushima_u.edb.extdb;

import jp.ac.tokushima_u.db.logistics.researchmap.RID;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EDB;

public class Researchmap {
  private final EDB edb;

  public Researchmap(EDB edb) { this.edb = edb; }

  /** The Permalink of the record utlf://researchmap/RID/rid (a dict), or null when there is none. */
  public String getPermalink(String rid) {
    if (rid == null || !RID.idHandler.checkIDText(rid)) return null;
    UTLF u = edb.egRepGet(RID.idHandler.createId(rid));
    UDict d = u == null ? null : u.getContentDict();
    String p = d == null ? null : d.getText("Permalink", null);
    return p == null || p.isBlank() ? null : p.trim();
  }
}
