// Working replacement for the maker's library: a Scopus serial title (serial-metadata-response, ENHANCED view) by ISSN.
package com.elsevier.scopus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.issn.ID;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class Serial extends Common {
  public static final Scopus.SerialIdHandler<Serial> idHandler = new Scopus.SerialIdHandler<>("serial");

  private String sourceId, title, publisher, type, pissn, eissn, citeScore, citeScoreYear, sjr, snip;
  private final List<String> subjects = new ArrayList<>();

  public Serial(UTLF u, PrintWriter wr) throws UTLFException, IOException {
    Element root = parseXML(u), e = child(root, "entry");
    if (e == null || child(e, "error") != null) return;
    sourceId = text(e, "source-id");
    title = text(e, "dc:title");
    publisher = text(e, "dc:publisher");
    type = text(e, "prism:aggregationType");
    pissn = issn(text(e, "prism:issn"));
    eissn = issn(text(e, "prism:eIssn"));
    for (Element s : children(e, "subject-area")) subjects.add(attr(s, "code") + " " + s.getTextContent().trim());
    citeScore = text(e, "citeScoreYearInfoList/citeScoreCurrentMetric");
    citeScoreYear = text(e, "citeScoreYearInfoList/citeScoreCurrentMetricYear");
    sjr = latest(e, "SJRList", "SJR");
    snip = latest(e, "SNIPList", "SNIP");
    print(wr, "Source ID", sourceId, "Title", title, "Publisher", publisher, "Type", type, "ISSN", pissn, "eISSN", eissn,
      "Subjects", String.join("; ", subjects), "CiteScore", citeScore == null ? null : citeScore + " (" + citeScoreYear + ")", "SJR", sjr, "SNIP", snip);
  }

  static String issn(String s) {
    String t = s == null ? null : ID.normalizeISSN(s);
    return ID.idHandler.checkIDText(t) ? t : null;
  }

  /** The value of the list's entry with the greatest year attribute. */
  private static String latest(Element e, String list, String name) {
    Element best = null;
    for (Element c : children(child(e, list), name))
      if (best == null || attr(c, "year") != null && attr(c, "year").compareTo(String.valueOf(attr(best, "year"))) > 0) best = c;
    return best == null ? null : best.getTextContent().trim();
  }

  public boolean isAvailable() { return title != null && (pissn != null || eissn != null); }

  static final PgRDB.Column c_issn = new PgRDB.Column("issn"), c_sourceid = new PgRDB.Column("source_id"), c_title = new PgRDB.Column("title"),
    c_publisher = new PgRDB.Column("publisher"), c_type = new PgRDB.Column("type"), c_pissn = new PgRDB.Column("pissn"), c_eissn = new PgRDB.Column("eissn"),
    c_subjects = new PgRDB.Column("subjects"), c_citescore = new PgRDB.Column("citescore"), c_citescore_year = new PgRDB.Column("citescore_year"),
    c_sjr = new PgRDB.Column("sjr"), c_snip = new PgRDB.Column("snip");
  static final PgRDB.Column[] columns = {c_sourceid, c_title, c_publisher, c_type, c_pissn, c_eissn, c_subjects, c_citescore, c_citescore_year, c_sjr, c_snip};
  static final Mirror<Serial> mirror = new Mirror<Serial>(idHandler, c_issn, u -> new Serial(u, null), Serial::isAvailable)
    .table("scopus_serial", s -> List.of(row(columns, s.sourceId, s.title, s.publisher, s.type, s.pissn, s.eissn, String.join("; ", s.subjects),
      s.citeScore, s.citeScoreYear, s.sjr, s.snip)), columns);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { mirror.create(cluster, renew); }
  public static void extrdbFlush() { mirror.flush(); }
  public static void extrdbUpdate(UTLFId id, long lastModified) { mirror.update(id, lastModified); }
  public static void extrdbDelete(UTLFId id, long lastModified) { mirror.delete(id); }
}
