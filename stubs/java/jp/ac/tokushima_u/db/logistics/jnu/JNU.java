// Working replacement for the maker's library: the university's affiliation tables (names, AFIDs, author ids).
package jp.ac.tokushima_u.db.logistics.jnu;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;

public class JNU {
  public static PgRDB.Column extrdb_c_id = new PgRDB.Column("id"), extrdb_c_name = new PgRDB.Column("name"),
    extrdb_c_afid = new PgRDB.Column("afid"), extrdb_c_comment = new PgRDB.Column("comment"), extrdb_c_auid = new PgRDB.Column("auid");
  public static ExtRDB.ExtRDBTable extrdb_t_jnu_name = new ExtRDB.ExtRDBTable("jnu_name", extrdb_c_id.notNull(), extrdb_c_name),
    extrdb_t_jnu_afid = new ExtRDB.ExtRDBTable("jnu_afid", extrdb_c_id.notNull(), extrdb_c_afid, extrdb_c_comment),
    extrdb_t_jnu_auid = new ExtRDB.ExtRDBTable("jnu_auid", extrdb_c_id.notNull(), extrdb_c_auid, extrdb_c_comment);

  /** Makes the three tables (one name row per affiliation, several AFID and author rows); nothing without a cluster. */
  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) {
    if (extrdb_t_jnu_name.create(cluster, renew)) extrdb_t_jnu_name.setReplicaIdentity(extrdb_t_jnu_name.createIndex(extrdb_c_id, true));
    if (extrdb_t_jnu_afid.create(cluster, renew)) extrdb_t_jnu_afid.createIndex(extrdb_c_id, false);
    if (extrdb_t_jnu_auid.create(cluster, renew)) extrdb_t_jnu_auid.createIndex(extrdb_c_id, false);
  }

  public static void extrdbFlush() {
    extrdb_t_jnu_name.flush(); extrdb_t_jnu_afid.flush(); extrdb_t_jnu_auid.flush();
  }
}
