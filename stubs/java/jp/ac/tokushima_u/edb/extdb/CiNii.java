// Working replacement for the maker's library: reads CiNii RDF/XML (by CRID or NAID) into EdbArticle.
package jp.ac.tokushima_u.edb.extdb;

import static jp.ac.tokushima_u.edb.extdb.PubMed.child;
import static jp.ac.tokushima_u.edb.extdb.PubMed.children;
import static jp.ac.tokushima_u.edb.extdb.PubMed.join2;
import static jp.ac.tokushima_u.edb.extdb.PubMed.put;
import static jp.ac.tokushima_u.edb.extdb.PubMed.text;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;

public class CiNii {
  static final String BASE = "https://cir.nii.ac.jp/";
  static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  static final Pattern CRID = Pattern.compile("/crid/([0-9]+)");
  boolean byCRID;

  /** byCRID: records are named by CRID (true) or by NAID (false). */
  public CiNii(EDB edb, boolean byCRID) { this.byCRID = byCRID; }

  public String getCiNiiIDName() { return byCRID ? "CRID" : "NAID"; }

  public UTLFId createRDFXMLId(String id) throws UTLFException, IOException {
    return (byCRID ? jp.ac.tokushima_u.db.logistics.CiNii.idHandler_API_CRID_RDFXML
      : jp.ac.tokushima_u.db.logistics.CiNii.idHandler_API_NAID_RDFXML).createId(id);
  }

  /** The RDF/XML URL of a CRID or a NAID. */
  public URL importURL(String id) throws IOException {
    return new URL(BASE + (byCRID ? "crid/" : "naid/") + TextUtility.textURLEncode(id.strip()) + ".rdf");
  }

  /**
   * The article described in the RDF/XML held in the UTLF. Its CRID is the one the record names
   * itself by, or the newer CRID named by dcterms:isReplacedBy. Null (reason on log) when there is none.
   */
  public EdbArticle importArticle(UTLF u, PrintWriter log) throws UTLFException, IOException {
    Element root = PubMed.parseData(u, log);
    if (root == null) return null;
    Element art = null;
    String crid = null, newer = null;
    for (Element e : children(root, null)) {
      for (Element r : children(e, "isReplacedBy")) newer = crid(r.getAttributeNS(RDF, "resource"));
      if (art == null && child(e, "title") != null) { art = e; crid = crid(e.getAttributeNS(RDF, "about")); }
    }
    if (newer != null) crid = newer;
    if (crid == null) { PubMed.log(log, "CiNii: no CRID in the record"); return null; }
    EdbArticle a = new EdbArticle();
    put(a, "@.crid", crid);
    if (art == null) return a;
    put(a, "@.naid", text(child(art, "naid")));
    put(a, "@.doi", text(child(art, "doi")));
    bilingual(a, "@.title", art, "title");
    for (Element c : children(art, "creator"))
      for (Element p : children(c, "Person")) bilingual(a, "@.author", p, "name");
    bilingual(a, "@.magazine", art, "publicationName");
    put(a, "@.issn", text(child(art, "issn")));
    put(a, "@.volume", text(child(art, "volume")));
    put(a, "@.number", text(child(art, "number")));
    put(a, "@.page", join2(text(child(art, "startingPage")), text(child(art, "endingPage"))));
    put(a, "@.date", text(child(art, "publicationDate")));
    return a;
  }

  static String crid(String uri) {
    Matcher m = CRID.matcher(uri == null ? "" : uri);
    return m.find() ? m.group(1) : null;
  }

  /** One datum from the children named local: xml:lang="ja" gives the Japanese text, any other the English one. */
  static void bilingual(EdbArticle a, String xn, Element e, String local) {
    String en = null, ja = null;
    for (Element t : children(e, local)) {
      String s = text(t);
      if ("ja".equals(t.getAttributeNS(XMLConstants.XML_NS_URI, "lang"))) { if (ja == null) ja = s; }
      else if (en == null) en = s;
    }
    if (en != null || ja != null) a.add(xn, EdbEID.NULL, en, ja, null);
  }
}
