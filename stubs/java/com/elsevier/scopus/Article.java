// Working replacement for the maker's library: the Scopus article table of the PostgreSQL mirror
// (one row per Scopus eid, read from the search answer kept in the UTLF record).
package com.elsevier.scopus;

import java.util.ArrayList;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.edb.extdb.Scopus;

public class Article {
  static final PgRDB.Column c_eid = new PgRDB.Column("eid").notNull(), c_pmid = new PgRDB.Column("pmid"),
    c_doi = new PgRDB.Column("doi"), c_title = new PgRDB.Column("title"), c_source = new PgRDB.Column("source"),
    c_issn = new PgRDB.Column("issn"), c_volume = new PgRDB.Column("volume"), c_issue = new PgRDB.Column("issue"),
    c_page = new PgRDB.Column("page"), c_date = new PgRDB.Column("date"),
    c_citedby = new PgRDB.Column("citedby", "integer"), c_retracted = new PgRDB.Column("retracted", "integer");
  static final ExtRDB.ExtRDBTable table = new ExtRDB.ExtRDBTable("scopus_article", c_eid, c_pmid, c_doi, c_title,
    c_source, c_issn, c_volume, c_issue, c_page, c_date, c_citedby, c_retracted);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) {
    if (table.create(cluster, renew))
      table.setReplicaIdentity(table.createIndex(c_eid, true));
  }

  /** Replaces the row of the eid with the article the record holds (lastModified: epoch ms). */
  public static void extrdbUpdate(UTLF u, String eid, String pmid, String doi, long lastModified) {
    if (eid == null) return;
    ArrayList<PgRDB.Value> cvs = new ArrayList<>();
    cvs.add(c_eid.createValue(eid));
    if (pmid != null) cvs.add(c_pmid.createValue(pmid));
    if (doi != null) cvs.add(c_doi.createValue(doi));
    Scopus.Article a = null;
    try {
      a = u != null ? new Scopus(null).importArticleFromSearch(u) : null;
    } catch (Exception ex) {
      System.err.println("scopus_article: " + eid + ": " + ex);
    }
    if (a != null) {
      put(cvs, c_title, a.getText("@.title"));
      put(cvs, c_source, a.getText("@.magazine"));
      put(cvs, c_issn, a.getISSN());
      put(cvs, c_volume, a.getText("@.volume"));
      put(cvs, c_issue, a.getText("@.number"));
      put(cvs, c_page, a.getText("@.page"));
      put(cvs, c_date, a.getText("@.date"));
      cvs.add(c_citedby.createValue(a.getCitation()));
      cvs.add(c_retracted.createValue(a.hasBeenRetracted() ? 1 : 0));
    }
    table.deleteAndInsert(lastModified, new PgRDB.Where(c_eid.eq(eid)), cvs);
  }

  private static void put(ArrayList<PgRDB.Value> cvs, PgRDB.Column c, String s) {
    if (s != null) cvs.add(c.createValue(s));
  }

  public static void extrdbDelete(String eid, long lastModified) {
    if (eid != null) table.delete(new PgRDB.Where(c_eid.eq(eid)));
  }
}
