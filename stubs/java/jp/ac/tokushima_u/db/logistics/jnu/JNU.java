// Working replacement for the maker's library: the university's affiliation tables (skeleton; issue 11 fills it).
package jp.ac.tokushima_u.db.logistics.jnu;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;

public class JNU {
  public static PgRDB.Column extrdb_c_id = null, extrdb_c_name = null, extrdb_c_afid = null, extrdb_c_comment = null, extrdb_c_auid = null;
  public static ExtRDB.ExtRDBTable extrdb_t_jnu_name = null, extrdb_t_jnu_afid = null, extrdb_t_jnu_auid = null;

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { throw new UnsupportedOperationException("issue 11"); }

  public static void extrdbFlush() { throw new UnsupportedOperationException("issue 11"); }
}
