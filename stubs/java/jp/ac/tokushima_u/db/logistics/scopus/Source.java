// Working replacement for the maker's library: Scopus source records (skeleton; issue 11 fills it).
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class Source {
  public static UTLFId ID_SourceList = null;

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { throw new UnsupportedOperationException("issue 11"); }

  public static void extrdbUpdate(UTLFId id, long lastModified) { throw new UnsupportedOperationException("issue 11"); }
}
