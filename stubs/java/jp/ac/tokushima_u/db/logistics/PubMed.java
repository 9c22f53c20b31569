// Working replacement for the maker's library: the PubMed id spaces (utlf://PubMed/API_PMID_XML/PMID: the fetched XML).
package jp.ac.tokushima_u.db.logistics;

public class PubMed {
  public static final String PMID_FORM = "[1-9][0-9]{0,8}";
  public static class ArticleIdHandler<X> extends Logistics.IdHandler<X> {
    public ArticleIdHandler(String kind, String localIdRegex) { super("PubMed", kind, localIdRegex); }
  }
  public static ArticleIdHandler<?> idHandler_API_PMID_XML = new ArticleIdHandler<PubMed>("API_PMID_XML", PMID_FORM);
}
