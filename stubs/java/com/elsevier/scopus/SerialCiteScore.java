// Working replacement for the maker's library: the CiteScore years of a Scopus serial (serial-metadata-response, citescore view) by ISSN.
package com.elsevier.scopus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class SerialCiteScore extends Common {
  public static final Scopus.SerialIdHandler<SerialCiteScore> idHandler = new Scopus.SerialIdHandler<>("citescore");

  /** One year: its status (Complete or In-Progress), CiteScore, documents, citations, and the best subject percentile. */
  record Year(int year, String status, String citeScore, Integer documents, Integer citations, Integer percentile) {}
  private final List<Year> years = new ArrayList<>();
  private String title, issn;

  public SerialCiteScore(UTLF u, PrintWriter wr) throws UTLFException, IOException {
    Element root = parseXML(u), e = child(root, "entry");
    if (e == null || child(e, "error") != null) return;
    title = text(e, "dc:title");
    issn = Serial.issn(text(e, "prism:issn"));
    if (issn == null) issn = Serial.issn(text(e, "prism:eIssn"));
    for (Element y : children(child(e, "citeScoreYearInfoList"), "citeScoreYearInfo")) {
      String cs = text(y, "citeScore");
      if (attr(y, "year") == null || !attr(y, "year").matches("[0-9]{4}") || number(cs) < 0) continue;
      int best = -1;
      for (Element r : children(y, "citeScoreSubjectRank")) best = Math.max(best, (int) number(text(r, "percentile")));
      years.add(new Year(Integer.parseInt(attr(y, "year")), attr(y, "status"), cs, num(text(y, "scholarlyOutput")), num(text(y, "citationCount")),
        best < 0 ? null : best));
    }
    if (wr != null) {
      print(wr, "Title", title, "ISSN", issn);
      for (Year y : years)
        wr.println(y.year + " " + (y.status == null ? "" : y.status + " ") + "CiteScore " + y.citeScore
          + (y.percentile != null ? ", percentile " + y.percentile : ""));
    }
  }

  private static Integer num(String s) { double d = number(s); return d < 0 ? null : (int) d; }

  public boolean isAvailable() { return issn != null && !years.isEmpty(); }

  static final PgRDB.Column c_issn = new PgRDB.Column("issn"), c_year = new PgRDB.Column("year", "integer"), c_status = new PgRDB.Column("status"),
    c_citescore = new PgRDB.Column("citescore"), c_documents = new PgRDB.Column("documents", "integer"),
    c_citations = new PgRDB.Column("citations", "integer"), c_percentile = new PgRDB.Column("percentile", "integer");
  static final PgRDB.Column[] columns = {c_year, c_status, c_citescore, c_documents, c_citations, c_percentile};
  static final Mirror<SerialCiteScore> mirror = new Mirror<SerialCiteScore>(idHandler, c_issn, u -> new SerialCiteScore(u, null), SerialCiteScore::isAvailable)
    .table("scopus_citescore", c -> {
      List<List<PgRDB.Value>> rows = new ArrayList<>();
      for (Year y : c.years) rows.add(row(columns, y.year, y.status, y.citeScore, y.documents, y.citations, y.percentile));
      return rows;
    }, columns);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { mirror.create(cluster, renew); }
  public static void extrdbFlush() { mirror.flush(); }
  public static void extrdbUpdate(UTLFId id, long lastModified) { mirror.update(id, lastModified); }
  public static void extrdbDelete(UTLFId id, long lastModified) { mirror.delete(id); }
}
