// Working replacement for the maker's library: the Scopus author id space (utlf://scopus/author/AUID).
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.Scopus;

public class Author {
  public static final Scopus.AuthorIdHandler<Author> idHandler = new Scopus.AuthorIdHandler<>("author");
}
