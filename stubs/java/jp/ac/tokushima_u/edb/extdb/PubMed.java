// Working replacement for the maker's library: reads PubMed efetch XML (by PMID) into EdbArticle.
package jp.ac.tokushima_u.edb.extdb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;

public class PubMed {
  static final String EFETCH = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml&id=";
  static final String NOTE_PT = "Article.PublicationTypeList.PublicationType: ";
  static final List<String> MONTHS = List.of("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec");
  public PubMed(EDB edb) { }

  /** The efetch URL of one PMID. */
  public URL importURL(String pmid) throws IOException {
    return new URL(EFETCH + TextUtility.textURLEncode(pmid.strip()));
  }

  /** The first PubmedArticle of the XML held in the UTLF, or null (with the reason on log) if there is none. */
  public EdbArticle importArticle(UTLF u, PrintWriter log) throws UTLFException, IOException {
    Element root = parseData(u, log);
    Element pa = root == null ? null : first(root, "PubmedArticle");
    Element mc = child(pa, "MedlineCitation"), art = child(mc, "Article");
    if (art == null) { log(log, "PubMed: no PubmedArticle/MedlineCitation/Article"); return null; }
    EdbArticle a = new EdbArticle();
    String pmid = text(child(mc, "PMID"));
    if (pmid == null) { log(log, "PubMed: no PMID"); return null; }
    put(a, "@.pmid", pmid);
    put(a, "@.title", text(child(art, "ArticleTitle")));
    for (Element au : children(child(art, "AuthorList"), "Author")) {
      String name = text(child(au, "CollectiveName"));
      if (name == null) name = join(text(child(au, "ForeName")), text(child(au, "LastName")));
      put(a, "@.author", name);
    }
    Element journal = child(art, "Journal"), issue = child(journal, "JournalIssue");
    put(a, "@.magazine", text(child(journal, "Title")));
    String issn = text(child(journal, "ISSN"));
    put(a, "@.issn", issn != null ? issn : text(child(child(mc, "MedlineJournalInfo"), "ISSNLinking")));
    put(a, "@.volume", text(child(issue, "Volume")));
    put(a, "@.number", text(child(issue, "Issue")));
    Element pg = child(art, "Pagination");
    String start = text(child(pg, "StartPage"));
    put(a, "@.page", start != null ? join2(start, text(child(pg, "EndPage"))) : pages(text(child(pg, "MedlinePgn"))));
    put(a, "@.date", date(child(issue, "PubDate")));
    String doi = null;
    for (Element id : children(child(child(pa, "PubmedData"), "ArticleIdList"), "ArticleId"))
      if ("doi".equalsIgnoreCase(id.getAttribute("IdType")) && doi == null) doi = text(id);
    for (Element id : children(art, "ELocationID"))
      if ("doi".equalsIgnoreCase(id.getAttribute("EIdType")) && doi == null) doi = text(id);
    put(a, "@.doi", doi);
    boolean retracted = false;
    for (Element pt : children(child(art, "PublicationTypeList"), "PublicationType")) {
      String t = text(pt);
      if (t == null) continue;
      put(a, "@.note", NOTE_PT + t);
      retracted |= "Retracted Publication".equalsIgnoreCase(t);
    }
    for (Element cc : children(child(mc, "CommentsCorrectionsList"), "CommentsCorrections"))
      retracted |= "RetractionIn".equals(cc.getAttribute("RefType"));
    if (retracted) put(a, "@.retracted", "true");
    return a;
  }

  /** "yyyy[-mm[-dd]]" from Year/Month/Day or MedlineDate ("2018 Jan-Feb"); months by number or English name. */
  static String date(Element pd) {
    if (pd == null) return null;
    String y = text(child(pd, "Year")), m = text(child(pd, "Month")), d = text(child(pd, "Day"));
    if (y == null) {
      String md = text(child(pd, "MedlineDate"));
      if (md == null || !md.matches("\\d{4}.*")) return null;
      String[] w = md.split("[\\s\\-/]+");
      y = w[0]; m = w.length > 1 ? w[1] : null; d = null;
    }
    int mo = month(m), day = mo > 0 && d != null && d.matches("\\d{1,2}") ? Integer.parseInt(d) : 0;
    return y + (mo > 0 ? String.format("-%02d", mo) + (day > 0 ? String.format("-%02d", day) : "") : "");
  }

  /** MedlinePgn with its shortened last page written out: "1022-9" gives "1022-1029". */
  static String pages(String p) {
    if (p == null || !p.matches("\\d+-\\d+")) return p;
    String[] se = p.split("-");
    return se[1].length() < se[0].length() ? se[0] + "-" + se[0].substring(0, se[0].length() - se[1].length()) + se[1] : p;
  }

  static int month(String m) {
    if (m == null) return 0;
    if (m.matches("\\d{1,2}")) { int v = Integer.parseInt(m); return v >= 1 && v <= 12 ? v : 0; }
    return m.length() >= 3 ? MONTHS.indexOf(m.substring(0, 3).toLowerCase()) + 1 : 0;
  }

  // ---- shared with CiNii: the XML of a UTLF data object and small DOM helpers

  static Element parseData(UTLF u, PrintWriter log) throws UTLFException {
    UData d = UTLFFactory.getSingleObject(UData.class, u, null);
    byte[] b = d == null ? null : d.getData();
    if (b == null || b.length == 0) { log(log, "no data in " + u.getID()); return null; }
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      DocumentBuilder db = f.newDocumentBuilder();
      db.setErrorHandler(new DefaultHandler());
      int i = 0;
      while (i < b.length && Character.isWhitespace(b[i])) i++;
      return db.parse(new ByteArrayInputStream(b, i, b.length - i)).getDocumentElement();
    } catch (Exception ex) {
      log(log, "XML: " + ex.getMessage());
      return null;
    }
  }

  static void log(PrintWriter log, String s) { if (log != null) log.println(s); }

  static String name(Node n) { return n.getLocalName() != null ? n.getLocalName() : n.getNodeName(); }

  /** The child elements of that local name (all when local is null). */
  static List<Element> children(Element e, String local) {
    List<Element> l = new ArrayList<>();
    if (e != null) for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (local == null || name(n).equals(local))) l.add((Element) n);
    return l;
  }

  static Element child(Element e, String local) {
    List<Element> l = children(e, local);
    return l.isEmpty() ? null : l.get(0);
  }

  /** The element itself or its first descendant of that local name. */
  static Element first(Element e, String local) {
    if (name(e).equals(local)) return e;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) { Element r = first((Element) n, local); if (r != null) return r; }
    return null;
  }

  /** The text in one line, or null when blank. */
  static String text(Element e) {
    if (e == null) return null;
    String t = e.getTextContent().replaceAll("\\s+", " ").strip();
    return t.isEmpty() ? null : t;
  }

  static String join(String a, String b) { return a == null ? b : b == null ? a : a + " " + b; }
  static String join2(String a, String b) { return a == null ? null : b == null || b.equals(a) ? a : a + "-" + b; }

  static void put(EdbArticle a, String xn, String english) { if (english != null) a.add(xn, english); }
}
