// Working replacement for the maker's library: the Scopus id spaces (authors, articles, affiliations, serials) and the configuration record id.
package jp.ac.tokushima_u.db.logistics;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UReference;

/** Ids are utlf://scopus/KIND/LOCALID; the configuration record (APIKey strings) is utlf://scopus/configuration/api. */
public class Scopus {
  public static final String SYSTEM = "scopus";
  public final UTLFId ID_Configuration = new UTLFId(SYSTEM, "configuration", "api");

  /** Records keyed by a Scopus eid (2-s2.0-NNN). */
  public static class ArticleIdHandler<T> extends Logistics.IdHandler<T> {
    public ArticleIdHandler(String kind) { super(SYSTEM, kind, "2-s2\\.0-[0-9]+"); }
    /** The referenced id as an id of this handler. */
    public Logistics.Id<ArticleIdHandler> createId(UReference ref) throws UTLFException {
      Logistics.Id<ArticleIdHandler> id = ref == null ? null : createId(ref.toUTLFId());
      if (id == null) throw new UTLFException("Not a reference to " + this + ": " + ref);
      return id;
    }
  }

  /** Records keyed by a Scopus author id (digits). */
  public static class AuthorIdHandler<T> extends Logistics.IdHandler<T> {
    public AuthorIdHandler(String kind) { super(SYSTEM, kind, "[0-9]+"); }
  }

  /** Records keyed by a Scopus affiliation id (AFID, digits). */
  public static class AffiliationIdHandler<T> extends Logistics.IdHandler<T> {
    public AffiliationIdHandler(String kind) { super(SYSTEM, kind, "[0-9]+"); }
  }

  /** Records keyed by an ISSN (NNNN-NNNC). */
  public static class SerialIdHandler<T> extends Logistics.IdHandler<T> {
    public SerialIdHandler(String kind) { super(SYSTEM, kind, "[0-9]{4}-[0-9]{3}[0-9X]"); }
    @Override protected String normalize(String localId) { return jp.ac.tokushima_u.db.logistics.issn.ID.normalizeISSN(localId); }
  }
}
