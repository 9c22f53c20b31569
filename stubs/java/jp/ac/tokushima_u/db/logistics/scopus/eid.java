// Working replacement for the maker's library: the Scopus article id space (utlf://scopus/eid/2-s2.0-NNN).
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.Scopus;

public class eid {
  public static final Scopus.ArticleIdHandler<eid> idHandler = new Scopus.ArticleIdHandler<>("eid");
}
