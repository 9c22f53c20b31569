// Working replacement for the maker's library: Scopus sources (serial titles; repository records and their mirror tables).
package jp.ac.tokushima_u.db.logistics.scopus;

import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.issn.ID;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class Source extends Common {
  /** The list record utlf://scopus/source-list: an array of references to utlf://scopus/source/SOURCEID. */
  public static final UTLFId ID_SourceList = new UTLFId("scopus", "source-list");
  public static final Logistics.IdHandler<Source> idHandler = new Logistics.IdHandler<>("scopus", "source", "[0-9]+");

  /** A source record: a dict with Title, Publisher, Type, ISSN and eISSN (references to ISSN ids), Subject (references). */
  private String title, publisher, type, issn, eissn;
  private final List<String> subjects = new ArrayList<>();

  private Source(UDict d) {
    if (d == null) return;
    title = d.getText("Title", null); publisher = d.getText("Publisher", null); type = d.getText("Type", null);
    issn = issn(d, "ISSN"); eissn = issn(d, "eISSN");
    for (UReference r : d.getObjectList(UReference.class, new UPath("Subject"))) {
      String code = Subject.idHandler.getLocalId(r.toUTLFId(), 1);
      if (code != null) subjects.add(code);
    }
  }

  private static String issn(UDict d, String key) {
    UReference r = d.getObject(UReference.class, key);
    return r == null ? null : ID.idHandler.getLocalId(r.toUTLFId(), 1);
  }

  static final PgRDB.Column c_id = new PgRDB.Column("source_id"), c_title = new PgRDB.Column("title"), c_publisher = new PgRDB.Column("publisher"),
    c_type = new PgRDB.Column("type"), c_issn = new PgRDB.Column("issn"), c_eissn = new PgRDB.Column("eissn"), c_subject = new PgRDB.Column("subject");
  static final PgRDB.Column[] columns = {c_title, c_publisher, c_type, c_issn, c_eissn}, s_columns = {c_subject};
  static final Mirror<Source> mirror = new Mirror<Source>(idHandler, c_id, u -> new Source(u.getContentDict()), s -> s.title != null)
    .table("scopus_source", s -> List.of(row(columns, s.title, s.publisher, s.type, s.issn, s.eissn)), columns)
    .table("scopus_source_subject", s -> s.subjects.stream().map(c -> row(s_columns, c)).toList(), s_columns);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { mirror.create(cluster, renew); }
  public static void extrdbUpdate(UTLFId id, long lastModified) { mirror.update(id, lastModified); }
}
