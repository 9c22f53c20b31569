// Working replacement for the maker's library: a Scopus author's article list (the summary record: references to the eids).
package jp.ac.tokushima_u.db.logistics.scopus;

import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UReference;

public class AuthorArticle extends Common {
  public static final Scopus.AuthorIdHandler<AuthorArticle> idHandler = new Scopus.AuthorIdHandler<>("author-article");

  /** The eids the record refers to, in order. */
  final List<String> eids = new ArrayList<>();

  AuthorArticle(UTLF u) {
    for (UReference r : u.getObjectList(UReference.class)) {
      String e = eid.idHandler.getLocalId(r.toUTLFId(), 1);
      if (e != null) eids.add(e);
    }
  }

  static final PgRDB.Column c_auid = new PgRDB.Column("auid"), c_eid = new PgRDB.Column("eid"), c_nth = new PgRDB.Column("nth", "integer");
  static final PgRDB.Column[] columns = {c_eid, c_nth};
  static final Mirror<AuthorArticle> mirror = new Mirror<AuthorArticle>(idHandler, c_auid, AuthorArticle::new, a -> true)
    .table("scopus_author_article", a -> {
      List<List<PgRDB.Value>> rows = new ArrayList<>();
      for (int i = 0; i < a.eids.size(); i++) rows.add(row(columns, a.eids.get(i), i + 1));
      return rows;
    }, columns);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { mirror.create(cluster, renew); }
  public static void extrdbFlush() { mirror.flush(); }
  public static void extrdbUpdate(UTLFId id, long lastModified) { mirror.update(id, lastModified); }
}
