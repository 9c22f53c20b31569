// Working replacement for the maker's library: the CiNii id spaces (API records of CRIDs and NAIDs in RDF/XML).
package jp.ac.tokushima_u.db.logistics;

public class CiNii {
  /** Handlers of CiNii article records; createId(UTLFId) and resolveAndCreateUTLFHandler come from IdHandler. */
  public static class ArticleIdHandler<X> extends Logistics.IdHandler<X> {
    public ArticleIdHandler(String kind, String localIdRegex) { super("CiNii", kind, localIdRegex); }
  }
  /** CiNii Research ids (CRID): 19 digits. */
  public static ArticleIdHandler<?> idHandler_API_CRID_RDFXML = new ArticleIdHandler<CiNii>("API_CRID_RDFXML", "[0-9]{19}");
  /** CiNii Articles ids (NAID): 8 to 12 digits. */
  public static ArticleIdHandler<?> idHandler_API_NAID_RDFXML = new ArticleIdHandler<CiNii>("API_NAID_RDFXML", "[0-9]{8,12}");
}
