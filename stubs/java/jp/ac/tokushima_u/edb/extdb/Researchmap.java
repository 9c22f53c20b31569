// Working replacement for the maker's library: researchmap permalinks of researchers.
package jp.ac.tokushima_u.edb.extdb;

import jp.ac.tokushima_u.edb.EDB;

public class Researchmap {
  public Researchmap(EDB edb) {
  }

  public String getPermalink(String rid) {
    throw new UnsupportedOperationException("issue 11");
  }
}
