// Working replacement for the maker's library: the EDB's mirror tables (persons' external ids, articles, authors).
package jp.ac.tokushima_u.db.logistics.edb;

import jp.ac.tokushima_u.db.common.PgRDB.Column;
import jp.ac.tokushima_u.db.logistics.ExtRDB.ExtRDBTable;
import jp.ac.tokushima_u.db.logistics.Logistics;

public class ExtRDBTables {
  public static Column extrdb_c_eid = new Column("eid");
  public static Column extrdb_c_erad = new Column("erad");
  public static Column extrdb_c_scopus_auid = new Column("scopus_auid");
  public static Column extrdb_c_orcid = new Column("orcid");
  public static Column extrdb_c_rmap = new Column("rmap");
  public static Column extrdb_c_rmap_plink = new Column("rmap_plink");
  public static Column extrdb_c_content = new Column("content");
  public static Column extrdb_c_year = new Column("year", "integer");
  public static Column extrdb_c_fyear = new Column("fyear", "integer");
  public static Column extrdb_c_authors = new Column("authors", "integer");
  public static Column extrdb_c_author = new Column("author");
  public static Column extrdb_c_title = new Column("title");
  public static Column extrdb_c_source = new Column("source");
  public static Column extrdb_c_issn = new Column("issn");
  public static Column extrdb_c_volume = new Column("volume");
  public static Column extrdb_c_issue = new Column("issue");
  public static Column extrdb_c_page = new Column("page");
  public static Column extrdb_c_date = new Column("date");
  public static Column extrdb_c_doi = new Column("doi");
  public static Column extrdb_c_pmid = new Column("pmid");
  public static Column extrdb_c_crid = new Column("crid");
  public static Column extrdb_c_scopusid = new Column("scopusid");
  public static Column extrdb_c_tuir = new Column("tuir");
  public static Column extrdb_c_au_nth = new Column("au_nth", "integer");
  public static Column extrdb_c_au_name = new Column("au_name");
  public static Column extrdb_c_au_eid = new Column("au_eid");

  private static final Column EID = extrdb_c_eid.notNull();
  public static ExtRDBTable extrdb_t_erad = new ExtRDBTable("edb_person_erad", EID, extrdb_c_erad);
  public static ExtRDBTable extrdb_t_scopus = new ExtRDBTable("edb_person_scopus", EID, extrdb_c_scopus_auid);
  public static ExtRDBTable extrdb_t_orcid = new ExtRDBTable("edb_person_orcid", EID, extrdb_c_orcid);
  public static ExtRDBTable extrdb_t_rmap = new ExtRDBTable("edb_person_rmap", EID, extrdb_c_rmap, extrdb_c_rmap_plink);
  public static ExtRDBTable extrdb_t_pin = new ExtRDBTable("edb_person_pin", EID);
  public static ExtRDBTable extrdb_t_article_xml = new ExtRDBTable("edb_article_xml", EID, extrdb_c_content);
  public static ExtRDBTable extrdb_t_article = new ExtRDBTable("edb_article", EID,
    extrdb_c_year, extrdb_c_fyear, extrdb_c_authors, extrdb_c_author, extrdb_c_title, extrdb_c_source, extrdb_c_issn,
    extrdb_c_volume, extrdb_c_issue, extrdb_c_page, extrdb_c_date, extrdb_c_doi, extrdb_c_pmid, extrdb_c_crid,
    extrdb_c_scopusid, extrdb_c_tuir);
  public static ExtRDBTable extrdb_t_article_author = new ExtRDBTable("edb_article_author", EID,
    extrdb_c_year, extrdb_c_fyear, extrdb_c_date, extrdb_c_au_nth, extrdb_c_au_name, extrdb_c_au_eid);

  /** Creates every table (re-created when renew); one row per EID in the article tables, several in the others. */
  public static void createExtRDBTables(boolean renew) {
    for (ExtRDBTable t : new ExtRDBTable[] { extrdb_t_erad, extrdb_t_scopus, extrdb_t_orcid, extrdb_t_rmap, extrdb_t_pin, extrdb_t_article_author })
      if (t.create(Logistics.extrdbCluster, renew)) t.createIndex(extrdb_c_eid, false);
    for (ExtRDBTable t : new ExtRDBTable[] { extrdb_t_article_xml, extrdb_t_article })
      if (t.create(Logistics.extrdbCluster, renew)) t.setReplicaIdentity(t.createIndex(extrdb_c_eid, true));
  }
}
