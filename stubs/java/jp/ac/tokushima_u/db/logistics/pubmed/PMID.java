// Working replacement for the maker's library: the PMID space (utlf://PubMed/PMID/N); it also owns every PubMed record id.
package jp.ac.tokushima_u.db.logistics.pubmed;

import jp.ac.tokushima_u.db.logistics.PubMed;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class PMID {
  public static PubMed.ArticleIdHandler<PMID> idHandler = new PubMed.ArticleIdHandler<>("PMID", PubMed.PMID_FORM) {
    @Override public boolean isHandlerOf(UTLFId id) { return id != null && getSystemId().equals(id.getSystemId()) && id.getLocalIdCount() > 0; }
  };
}
