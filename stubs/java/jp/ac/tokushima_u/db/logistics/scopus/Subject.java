// Working replacement for the maker's library: Scopus subject areas (repository records and their mirror table).
package jp.ac.tokushima_u.db.logistics.scopus;

import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;

public class Subject extends Common {
  /** The list record utlf://scopus/subject-list: a dict, subject code -> reference to utlf://scopus/subject/CODE. */
  public static final UTLFId ID_SubjectList = new UTLFId("scopus", "subject-list");
  public static final Logistics.IdHandler<Subject> idHandler = new Logistics.IdHandler<>("scopus", "subject", "[0-9]+");

  /** A subject record: a dict with Abbrev, Name and the code of its Parent area. */
  private String abbrev, name, parent;

  private Subject(UDict d) {
    if (d == null) return;
    abbrev = d.getText("Abbrev", null); name = d.getText("Name", null); parent = d.getText("Parent", null);
  }

  static final PgRDB.Column c_code = new PgRDB.Column("code"), c_abbrev = new PgRDB.Column("abbrev"), c_name = new PgRDB.Column("name"),
    c_parent = new PgRDB.Column("parent");
  static final PgRDB.Column[] columns = {c_abbrev, c_name, c_parent};
  static final Mirror<Subject> mirror = new Mirror<Subject>(idHandler, c_code, u -> new Subject(u.getContentDict()), s -> s.name != null)
    .table("scopus_subject", s -> List.of(row(columns, s.abbrev, s.name, s.parent)), columns);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { mirror.create(cluster, renew); }
  public static void extrdbUpdate(UTLFId id, long lastModified) { mirror.update(id, lastModified); }
}
