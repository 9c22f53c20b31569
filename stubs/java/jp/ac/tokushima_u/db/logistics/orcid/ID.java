// Working replacement for the maker's library: the ORCID iD space (utlf://ORCID/ID/NNNN-NNNN-NNNN-NNNC).
package jp.ac.tokushima_u.db.logistics.orcid;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.ORCID;

public class ID {
  public static Logistics.IdHandler<ID> idHandler = new Logistics.IdHandler<>("ORCID", "ID", ORCID.ID_FORM) {
    @Override protected String normalize(String s) { return s.trim().toUpperCase(); }
    @Override protected boolean checkLocalId(String s) { return ORCID.checkDigitOK(s); }
  };
}
