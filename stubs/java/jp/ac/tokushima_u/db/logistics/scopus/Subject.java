// Working replacement for the maker's library: Scopus subject records (skeleton; issue 11 fills it).
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class Subject {
  public static UTLFId ID_SubjectList = null;

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { throw new UnsupportedOperationException("issue 11"); }

  public static void extrdbUpdate(UTLFId id, long lastModified) { throw new UnsupportedOperationException("issue 11"); }
}
