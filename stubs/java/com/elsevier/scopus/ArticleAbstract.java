// Working replacement for the maker's library: a Scopus abstract (abstracts-retrieval-response, FULL view): bibliographic data and author groups.
package com.elsevier.scopus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class ArticleAbstract extends Common {
  public static final Scopus.ArticleIdHandler<ArticleAbstract> idHandler = new Scopus.ArticleIdHandler<>("abstract");

  public Item item = new Item();
  private String eid, doi, pmid, title, source, issn, coverDate, date;
  private int citedBy = -1;

  public static class Item {
    public Bibrecord bibrecord = new Bibrecord();
  }

  public static class Bibrecord {
    public Head head = new Head();
  }

  public static class Head {
    public List<SCOPUS_AuthorGroup> l_authorGroups = new ArrayList<>();
  }

  /** The affiliation of an author group (afid, organization names, country). */
  public static class SCOPUS_Affiliation {
    public String afid, countryCode, country;
    public List<String> organizations = new ArrayList<>();
    SCOPUS_Affiliation(Element e) {
      afid = attr(e, "afid");
      countryCode = attr(e, "country");
      country = text(e, "country");
      for (Element o : children(e, "organization")) organizations.add(o.getTextContent().trim());
    }
    public boolean isInJapan() { return "jpn".equalsIgnoreCase(countryCode) || "Japan".equalsIgnoreCase(country); }
    @Override public String toString() { return String.join(", ", organizations) + (country != null ? " (" + country + ")" : ""); }
  }

  public static class SCOPUS_AuthorGroup {
    public SCOPUS_Affiliation affiliation;
    public List<SCOPUS_Author> l_authors = new ArrayList<>();
  }

  public ArticleAbstract(UTLF u, PrintWriter wr) throws UTLFException, IOException {
    Element root = parseXML(u);
    if (root == null || !"abstracts-retrieval-response".equals(root.getNodeName())) return;
    Element core = child(root, "coredata");
    eid = text(core, "eid");
    if (!idHandler.checkIDText(eid)) eid = null;
    doi = text(core, "prism:doi");
    pmid = text(core, "pubmed-id");
    title = text(core, "dc:title");
    source = text(core, "prism:publicationName");
    issn = text(core, "prism:issn");
    coverDate = text(core, "prism:coverDate");
    citedBy = (int) number(text(core, "citedby-count"));
    Element head = child(root, "item/bibrecord/head");
    for (Element g : children(head, "author-group")) {
      SCOPUS_AuthorGroup ag = new SCOPUS_AuthorGroup();
      Element a = child(g, "affiliation");
      ag.affiliation = new SCOPUS_Affiliation(a);
      for (Element au : children(g, "author")) ag.l_authors.add(new SCOPUS_Author(au));
      item.bibrecord.head.l_authorGroups.add(ag);
    }
    Element pd = child(head, "source/publicationdate");
    String y = text(pd, "year"), m = text(pd, "month"), d = text(pd, "day");
    if (y != null && y.matches("[0-9]{4}"))
      date = y + "-" + two(m) + "-" + two(d);
    else if (coverDate != null && coverDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
      date = coverDate;
    if (wr != null) {
      print(wr, "EID", eid, "Title", title, "Source", source, "ISSN", issn, "Date", date, "DOI", doi, "PMID", pmid, "Cited by", citedBy < 0 ? null : citedBy);
      for (SCOPUS_AuthorGroup ag : item.bibrecord.head.l_authorGroups) {
        wr.println("Group: " + ag.affiliation + (ag.affiliation.afid != null ? " [AFID " + ag.affiliation.afid + "]" : ""));
        for (SCOPUS_Author au : ag.l_authors) wr.println("  " + au.getName() + " [" + au.auid.getText() + "]");
      }
    }
  }

  private static String two(String s) { return s != null && s.matches("[0-9]{1,2}") ? (s.length() == 1 ? "0" + s : s) : "01"; }

  public boolean isAvailable() { return eid != null; }

  /** The publication date as yyyy-mm-dd (missing month or day as 01), or null. */
  public String getDate() { return date; }

  static final PgRDB.Column c_eid = new PgRDB.Column("eid"), c_doi = new PgRDB.Column("doi"), c_pmid = new PgRDB.Column("pmid"),
    c_title = new PgRDB.Column("title"), c_source = new PgRDB.Column("source"), c_issn = new PgRDB.Column("issn"), c_date = new PgRDB.Column("date"),
    c_citedby = new PgRDB.Column("citedby", "integer"), c_nth = new PgRDB.Column("nth", "integer"), c_auid = new PgRDB.Column("auid"),
    c_name = new PgRDB.Column("name"), c_afid = new PgRDB.Column("afid"), c_japan = new PgRDB.Column("in_japan");
  static final PgRDB.Column[] columns = {c_doi, c_pmid, c_title, c_source, c_issn, c_date, c_citedby}, a_columns = {c_nth, c_auid, c_name, c_afid, c_japan};
  static final Mirror<ArticleAbstract> mirror = new Mirror<ArticleAbstract>(idHandler, c_eid, u -> new ArticleAbstract(u, null), ArticleAbstract::isAvailable)
    .table("scopus_abstract", a -> List.of(row(columns, a.doi, a.pmid, a.title, a.source, a.issn, a.date, a.citedBy < 0 ? null : a.citedBy)), columns)
    .table("scopus_abstract_author", a -> {
      List<List<PgRDB.Value>> rows = new ArrayList<>();
      for (SCOPUS_AuthorGroup g : a.item.bibrecord.head.l_authorGroups)
        for (SCOPUS_Author au : g.l_authors)
          rows.add(row(a_columns, TextUtility.textToInteger(au.seq), au.auid.getText(), au.getName(), g.affiliation.afid, g.affiliation.isInJapan() ? "y" : "n"));
      return rows;
    }, a_columns);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { mirror.create(cluster, renew); }
  public static void extrdbFlush() { mirror.flush(); }
  public static void extrdbUpdate(UTLFId id, long lastModified) { mirror.update(id, lastModified); }
  public static void extrdbDelete(UTLFId id, long lastModified) { mirror.delete(id); }
}
