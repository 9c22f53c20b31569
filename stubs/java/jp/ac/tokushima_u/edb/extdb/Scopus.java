// Working replacement for the maker's library: reads the Scopus search answers (Atom
// search-results XML, kept encapsulated in UTLF records) into EDB articles, and names the UTLF
// ids of those records.
package jp.ac.tokushima_u.edb.extdb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.orcid.ID;
import jp.ac.tokushima_u.db.logistics.scopus.Affiliation;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Scopus {
  public static final String SYSTEM = "scopus";
  /** The Scopus web endpoint of an article's metric values (JSON), fetched through the proxy. */
  static final String METRICS = "https://www.scopus.com/api/documents/$eid$/metrics";

  public Scopus(EDB edb) { }

  static UTLFId id(String kind, String key) throws UTLFException {
    if (!TextUtility.textIsValid(key))
      throw new UTLFException("Scopus " + kind + ": no key");
    return new UTLFId(SYSTEM, kind, key.trim());
  }

  /** The search answer of DOI("doi"); the DOI is kept in lower case, as DOIs are case-blind. */
  public static UTLFId createId_SearchByDOI(String doi) throws UTLFException {
    return id("search-doi", doi == null ? null : doi.trim().toLowerCase());
  }

  public static UTLFId createId_SearchByPMID(String pmid) throws UTLFException {
    return id("search-pmid", pmid);
  }

  public static UTLFId createId_DetailsEID(String eid) throws UTLFException {
    return id("details-eid", eid);
  }

  public Article importArticleFromSearch(UTLF u) throws UTLFException, IOException {
    return importArticleFromSearch(u, null);
  }

  /** The first hit of a search answer, or null when it holds none; its text form goes to wr. */
  public Article importArticleFromSearch(UTLF u, PrintWriter wr) throws UTLFException, IOException {
    Element root = parse(u);
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element e && "entry".equals(e.getLocalName()) && TextUtility.textIsValid(text(e, "eid"))) {
        Article a = new Article(e);
        if (wr != null) a.print(wr);
        return a;
      }
    if (wr != null) wr.println("No article: " + u.getID());
    return null;
  }

  public Article importArticleFromDetails(UTLF u) throws UTLFException, IOException {
    return importArticleFromDetails(u, null);
  }

  /** The article of an eid(…) search answer (or of an author-article entry kept as a one-hit answer). */
  public Article importArticleFromDetails(UTLF u, PrintWriter wr) throws UTLFException, IOException {
    return importArticleFromSearch(u, wr);
  }

  public URL getMetricValuesURL(String encodedEid) throws IOException {
    return new URL(METRICS.replace("$eid$", encodedEid));
  }

  static Element parse(UTLF u) throws UTLFException, IOException {
    UData data = null;
    for (UData d : u.getObjectList(UData.class)) { data = d; break; }
    if (data == null)
      throw new UTLFException(u.getID() + ": no Scopus data");
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(data.getData())).getDocumentElement();
      if (!"search-results".equals(root.getLocalName()))
        throw new UTLFException(u.getID() + ": not a Scopus search answer: " + root.getNodeName());
      return root;
    } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException ex) {
      throw new UTLFException(u.getID() + ": " + ex.getMessage());
    }
  }

  static List<Element> children(Element e, String name) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element c && name.equals(c.getLocalName() != null ? c.getLocalName() : c.getNodeName()))
        l.add(c);
    return l;
  }

  /** The trimmed text of the first child element of that (local) name, or null when absent or blank. */
  static String text(Element e, String name) {
    for (Element c : children(e, name)) {
      String s = c.getTextContent().trim();
      return s.isEmpty() ? null : s;
    }
    return null;
  }

  /** An article as Scopus records it, in the EDB article's columns. */
  public static class Article extends EdbArticle {
    int citation = -1;
    boolean retracted;
    String subtype;
    final Set<String> afids = new LinkedHashSet<>();
    final List<AuInfo> auInfos = new ArrayList<>();

    Article(Element e) {
      put("@.scopus", text(e, "eid"));
      put("@.title", text(e, "title"));
      for (Element au : children(e, "author")) {
        AuInfo ai = new AuInfo(au);
        auInfos.add(ai);
        put("@.author", ai.name);
      }
      if (auInfos.isEmpty())
        put("@.author", text(e, "creator"));
      put("@.magazine", text(e, "publicationName"));
      put("@.issn", TextUtility.textBeISSN(text(e, "issn")));
      put("@.issn", TextUtility.textBeISSN(text(e, "eIssn")));
      put("@.volume", text(e, "volume"));
      put("@.number", text(e, "issueIdentifier"));
      put("@.page", text(e, "pageRange"));
      put("@.date", text(e, "coverDate"));
      put("@.doi", text(e, "doi"));
      put("@.pmid", text(e, "pubmed-id"));
      String cited = text(e, "citedby-count");
      citation = cited != null && cited.matches("\\d+") ? Integer.parseInt(cited) : -1;
      subtype = text(e, "subtypeDescription");
      // Scopus marks a retracted article with the document type "tb" (Retracted).
      retracted = "tb".equals(text(e, "subtype")) || "Retracted".equalsIgnoreCase(subtype);
      for (Element af : children(e, "affiliation")) {
        String afid = text(af, "afid");
        if (afid != null) afids.add(afid);
      }
      for (AuInfo ai : auInfos)
        afids.addAll(ai.afids);
    }

    private void put(String xn, String s) {
      if (TextUtility.textIsValid(s)) add(xn, s.trim());
    }

    /** The cited-by count; -1 when the record gives none. */
    public int getCitation() {
      return citation;
    }

    @Override
    public boolean hasBeenRetracted() {
      return retracted || super.hasBeenRetracted();
    }

    /** The ids of the affiliations (AFID) of the article and its authors. */
    public List<UTLFId> getAffiliationIds() {
      List<UTLFId> l = new ArrayList<>();
      for (String afid : afids)
        try {
          l.add(Affiliation.idHandler.createId(afid));
        } catch (Exception ex) {
          // an AFID the handler refuses is left out
        }
      return l;
    }

    public List<AuInfo> getAuInfos() {
      return auInfos;
    }

    void print(PrintWriter wr) {
      for (String xn : new String[] {"@.scopus", "@.title", "@.author", "@.magazine", "@.issn", "@.volume", "@.number",
          "@.page", "@.date", "@.doi", "@.pmid"})
        for (jp.ac.tokushima_u.edb.EdbDatum d : iterable(xn))
          wr.println(xn.substring(2) + ": " + d.getEnglish());
      for (AuInfo ai : auInfos)
        wr.println("author: " + ai.name + " (AU-ID=" + ai.auid + (ai.orcid != null ? ", ORCID=" + ai.orcid : "") + ")");
      wr.println("affiliation: " + String.join(" ", afids));
      wr.println("citedby-count: " + citation);
      if (subtype != null) wr.println("type: " + subtype);
      if (retracted) wr.println("RETRACTED");
    }
  }

  /** One author of a Scopus article: Scopus author id, name, ORCID iD and affiliation ids. */
  public static class AuInfo {
    final String auid, name, orcid;
    final List<String> afids = new ArrayList<>();

    AuInfo(Element au) {
      auid = text(au, "authid");
      String n = text(au, "authname");
      if (n == null && text(au, "surname") != null)
        n = text(au, "surname") + (text(au, "initials") != null ? " " + text(au, "initials") : "");
      name = n;
      orcid = text(au, "orcid");
      for (Element af : children(au, "afid")) {
        String s = af.getTextContent().trim();
        if (!s.isEmpty()) afids.add(s);
      }
    }

    /** The author's ORCID iD, or null when Scopus gives none. */
    public UTLFId getORCID() {
      if (orcid == null)
        return null;
      try {
        return ID.idHandler.createId(orcid);
      } catch (Exception ex) {
        return null;
      }
    }
  }

  public static class Author {
    /** The summary record of the articles of a Scopus author (AU-ID search). */
    public static UTLFId createId_SearchArticleByAuthor(String authorId) throws UTLFException {
      if (!TextUtility.textIsValid(authorId))
        throw new UTLFException("Scopus author: no id");
      return jp.ac.tokushima_u.db.logistics.scopus.AuthorArticle.idHandler.createId(authorId.trim());
    }
  }
}
